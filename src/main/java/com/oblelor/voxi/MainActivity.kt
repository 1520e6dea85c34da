/*
 * Hosts a single Compose screen that reads all state from MainViewModel and forwards taps to it:
 * choosing, downloading or loading a Whisper model, starting and stopping recording, and listing
 * past recordings with their text. The screen keeps no state of its own, so every value shown is
 * read again from the view model on each recomposition.
 */
package com.oblelor.voxi

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.res.stringResource
import com.oblelor.voxi.ui.CopyRecordingAction
import com.oblelor.voxi.ui.MainViewModel
import com.oblelor.voxi.whisper.ModelType

class MainActivity : ComponentActivity() {

    private val vm: MainViewModel by viewModels { MainViewModel.factory() }
    /**
     * Both starting and stopping go through this permission request, and recording toggles only
     * when the grant comes back true, so a denial leaves the recorder untouched.
     */
    private val recordAudio = registerForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) vm.toggleRecording() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Column {
                Text(stringResource(R.string.model_label, vm.selectedModel.displayName))
                Text(stringResource(R.string.choose_model))
                ModelType.entries.forEach { TextButton({ vm.selectModel(it) }) { Text(it.displayName) } }
                // A model file missing from disk offers a download; a file that is present but
                // neither loaded nor loading offers a retry, which reselects the same model to
                // load it again.
                if (!vm.modelManager.isModelDownloaded(vm.selectedModel)) {
                    Button(vm::downloadSelectedModel) { Text(stringResource(R.string.download_model)) }
                } else if (!vm.modelReady && !vm.modelLoading) {
                    Button({ vm.selectModel(vm.selectedModel) }) { Text(stringResource(R.string.load_model)) }
                }
                if (vm.downloading) LinearProgressIndicator({ vm.downloadProgress })
                Button({ recordAudio.launch("android.permission.RECORD_AUDIO") }, enabled = vm.modelReady) {
                    Text(if (vm.isRecording) "Stop" else "Record")
                }
                if (vm.isRecording) LinearProgressIndicator({ vm.amplitude })
                Text(vm.statusMessage)
                LazyColumn {
                    items(vm.recordings) {
                        // Shows the duration in seconds with one decimal, e.g. 1500 ms gives "1.5
                        // s".
                        Text("%.1f s".format(it.durationMs / 1000f))
                        Text(when {
                            it.isProcessing -> stringResource(R.string.transcribing)
                            it.fullText.isBlank() -> stringResource(R.string.no_speech)
                            else -> it.fullText
                        })
                        // Copy stays hidden while a recording is still being transcribed.
                        if (!it.isProcessing) TextButton(CopyRecordingAction(this@MainActivity, it)) { Text("Copy") }
                    }
                }
            }
        }
    }
}
