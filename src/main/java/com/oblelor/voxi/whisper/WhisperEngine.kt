/*
 * Wraps one loaded Whisper context: create loads a model file, transcribe turns samples into
 * segment texts, and release closes the context. All calls on one engine run on its single-thread
 * worker, so transcription and release never overlap.
 */
package com.oblelor.voxi.whisper

import io.github.givimad.whisperjni.WhisperContext
import io.github.givimad.whisperjni.WhisperFullParams
import io.github.givimad.whisperjni.WhisperJNI
import io.github.givimad.whisperjni.WhisperSamplingStrategy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

class WhisperEngine private constructor(private val ctx: WhisperContext) {

    private val worker = Dispatchers.IO.limitedParallelism(1)

    suspend fun transcribe(samples: FloatArray) = withContext(worker) {
        val result = whisper.full(ctx, WhisperFullParams(WhisperSamplingStrategy.GREEDY), samples, samples.size)
        check(result == 0) { "whisper error $result" }
        List(whisper.fullNSegments(ctx)) { whisper.fullGetSegmentText(ctx, it) }
    }

    suspend fun release() = withContext(worker) { ctx.close() }

    companion object {
        /**
         * The native library is loaded once, on the first create, and shared by all engines.
         */
        private val whisper by lazy {
            WhisperJNI.loadLibrary()
            WhisperJNI()
        }

        fun create(path: File) = WhisperEngine(whisper.init(path.toPath()) ?: throw IOException("not a Whisper model"))
    }
}
