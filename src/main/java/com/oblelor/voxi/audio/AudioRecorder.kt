/*
 * Captures mono 16 kHz float PCM from the microphone on a background thread until stopped, then
 * returns every sample as one array. Call startRecording before stopRecording: the reader thread
 * fills the chunk list, and stopRecording reads it only after joining that thread.
 */
package com.oblelor.voxi.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.concurrent.thread
import kotlin.math.abs

class AudioRecorder {

    @Volatile private var running = false
    private var reader: Thread? = null
    private val chunks = ArrayList<FloatArray>()

    fun startRecording(onAmplitude: (Float) -> Unit, onError: (Exception) -> Unit) {
        chunks.clear()
        running = true
        reader = thread {
            try {
                // The 64000-byte buffer holds 16000 floats, which is one second of audio; each
                // read below takes 1600 samples, or 100 ms.
                val rec = AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT, 64000)
                try {
                    rec.startRecording()
                    val buffer = FloatArray(1600)
                    while (running) {
                        val n = rec.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                        check(n >= 0) { "read failed ($n)" }
                        // Reports the chunk's peak absolute sample on the reader thread; an empty
                        // read reports 0.
                        chunks.add(buffer.copyOf(n).also { onAmplitude(it.maxOfOrNull(::abs) ?: 0f) })
                    }
                } finally {
                    rec.release()
                }
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    fun stopRecording(): FloatArray {
        running = false
        reader?.join()
        return chunks.flatMap { it.asList() }.toFloatArray()
    }
}
