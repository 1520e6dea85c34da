/*
 * Holds the state and actions of a speech-to-text screen: choosing a model, downloading it,
 * loading it into a WhisperEngine, recording audio and turning each recording into transcript
 * segments. Every observable field is Compose state with a private setter, so only this class
 * changes it and the UI redraws when it does. Model loads are chained so each load waits for the
 * one before it, which keeps two loads from releasing or replacing the engine at the same time.
 * Recording can start only once a model is ready, and stopping it hands the samples to a
 * background transcription that fills in a placeholder list entry.
 */
package com.oblelor.voxi.ui

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.oblelor.voxi.audio.AudioRecorder
import com.oblelor.voxi.data.Recording
import com.oblelor.voxi.whisper.ModelManager
import com.oblelor.voxi.whisper.ModelType
import com.oblelor.voxi.whisper.WhisperEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(private val app: Application) : ViewModel() {

    val modelManager = ModelManager(app)
    /**
     * Set only inside a load job; stays null until a load succeeds and is cleared while a new
     * model is being created.
     */
    private var engine: WhisperEngine? = null
    private var loadJob: Job? = null

    var selectedModel by mutableStateOf(ModelType.TINY)
        private set
    var modelReady by mutableStateOf(false)
        private set
    var modelLoading by mutableStateOf(false)
        private set
    var downloading by mutableStateOf(false)
        private set
    var downloadProgress by mutableFloatStateOf(0f)
        private set
    var isRecording by mutableStateOf(false)
        private set
    var amplitude by mutableFloatStateOf(0f)
        private set
    var statusMessage by mutableStateOf("")
        private set

    val recordings: SnapshotStateList<Recording> = mutableStateListOf<Recording>()

    private val recorder = AudioRecorder()

    /**
     * A model that is already on disk is loaded at once; otherwise it stays not ready until
     * downloadSelectedModel finishes.
     */
    init {
        if (modelManager.isModelDownloaded(selectedModel)) {
            loadModel(selectedModel)
        }
    }

    fun selectModel(type: ModelType) {
        // Returns early only for the same model once it is ready, so picking the current model
        // again while its load is still running queues another load.
        if (type == selectedModel && modelReady) return
        selectedModel = type
        if (modelManager.isModelDownloaded(type)) {
            loadModel(type)
        } else {
            modelReady = false
        }
    }

    fun downloadSelectedModel() {
        if (downloading) return
        downloading = true
        downloadProgress = 0f
        // Captured before the coroutine starts, so switching models mid-download still downloads
        // this type, and it is loaded afterwards only if it is still the selected one.
        val type = selectedModel
        statusMessage = "Downloading ${type.displayName} model..."
        viewModelScope.launch {
            try {
                val ok = modelManager.downloadModel(type) {
                    downloadProgress = it
                }
                if (ok) {
                    statusMessage = "Download complete"
                    if (type == selectedModel) loadModel(type)
                } else {
                    statusMessage = "Download failed"
                }
            } catch (e: Exception) {
                Log.e("MainViewModel", "Download failed", e)
                statusMessage = "Error: ${e.message}"
            } finally {
                downloading = false
            }
        }
    }

    private fun loadModel(type: ModelType) {
        modelLoading = true
        modelReady = false
        statusMessage = "Loading model..."
        // The new job joins the previous one first, so loads run one after another and the last
        // one requested decides which engine is left.
        val previous = loadJob
        loadJob = viewModelScope.launch {
            previous?.join()
            try {
                // The old engine is released before the new one is created, so two native models
                // are never held at once.
                engine?.release()
                engine = null
                val path = modelManager.getModelPath(type)
                engine = withContext(Dispatchers.IO) {
                    WhisperEngine.create(path)
                }
                modelReady = true
                statusMessage = "${type.displayName} model loaded"
            } catch (e: Exception) {
                Log.e("MainViewModel", "Load model failed", e)
                statusMessage = "Failed to load model: ${e.message}"
                modelReady = false
            } finally {
                modelLoading = false
            }
        }
    }

    fun toggleRecording() {
        if (isRecording) {
            stopAndTranscribe()
        } else {
            startRecording()
        }
    }

    private fun startRecording() {
        if (!modelReady) {
            statusMessage = "Model not loaded"
            return
        }
        isRecording = true
        statusMessage = "Recording..."
        recorder.startRecording(
            onAmplitude = {
                amplitude = it
            },
            onError = { e ->
                viewModelScope.launch {
                    statusMessage = "Recording error: ${e.message}"
                    isRecording = false
                }
            }
        )
    }

    private fun stopAndTranscribe() {
        val samples = recorder.stopRecording()
        isRecording = false
        amplitude = 0f

        // Samples are 16 kHz, so require at least one second of audio
        if (samples.size < 16000) {
            statusMessage = "Too short, try again"
            return
        }

        // Converts the sample count to milliseconds at 16 kHz; for example, 24000 samples gives
        // 24000 * 1000 / 16000 = 1500 ms.
        val durationMs = (samples.size.toLong() * 1000) / 16000
        val rec = Recording(
            durationMs = durationMs,
            isProcessing = true
        )
        // Inserted at index 0 so the newest recording shows first, marked as processing until its
        // transcription finishes.
        recordings.add(0, rec)
        statusMessage = "Transcribing..."

        viewModelScope.launch {
            try {
                // If a reload has cleared the engine in the meantime, the recording ends up with
                // an empty segment list instead of failing.
                val segments = engine?.transcribe(samples) ?: emptyList()
                // Looked up again by id because later recordings inserted at the front shift this
                // entry's position.
                val idx = recordings.indexOfFirst { it.id == rec.id }
                if (idx >= 0) {
                    recordings[idx] = rec.copy(
                        segments = segments,
                        isProcessing = false
                    )
                }
                statusMessage = "Done"
            } catch (e: Exception) {
                Log.e("MainViewModel", "Transcription failed", e)
                val idx = recordings.indexOfFirst { it.id == rec.id }
                if (idx >= 0) {
                    // On failure the entry stays in the list without segments, so it no longer
                    // shows as processing.
                    recordings[idx] = rec.copy(isProcessing = false)
                }
                statusMessage = "Transcription error: ${e.message}"
            }
        }
    }

    override fun onCleared() {
        // viewModelScope is already cancelled when onCleared runs, so the release is launched in
        // GlobalScope to make sure it still happens.
        GlobalScope.launch {
            engine?.release()
        }
    }

    companion object {
        /**
         * Reads the Application from the creation extras so the ViewModel can be built with its
         * constructor argument.
         */
        fun factory(): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                MainViewModel(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application)
            }
        }
    }
}
