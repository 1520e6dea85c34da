/*
 * Keeps Whisper model files in the app's files directory and downloads missing ones over HTTP.
 * downloadModel returns false on a non-200 reply and otherwise returns the result of the rename;
 * any other error propagates to the caller.
 */
package com.oblelor.voxi.whisper

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class ModelManager(private val context: Context) {

    fun getModelPath(type: ModelType) = File(context.filesDir, type.fileName)

    fun isModelDownloaded(type: ModelType) = getModelPath(type).exists()

    suspend fun downloadModel(type: ModelType, onProgress: (Float) -> Unit) = withContext(Dispatchers.IO) {
        // A system property can override the base URL; the test points it at a local server.
        val baseUrl = System.getProperty("voxi.model.url", "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/")
        val conn = URL(baseUrl + type.fileName).openConnection() as HttpURLConnection
        if (conn.responseCode != 200) return@withContext false
        // Bytes are written to a ".part" file and renamed only after the full copy, so
        // isModelDownloaded never sees a half-written model.
        val tmp = File(context.filesDir, type.fileName + ".part")
        conn.inputStream.use { input ->
            tmp.outputStream().use { output ->
                val buffer = ByteArray(65536)
                var n: Int
                while (input.read(buffer).also { n = it } >= 0) {
                    output.write(buffer, 0, n)
                    onProgress(tmp.length().toFloat() / conn.contentLengthLong)
                }
            }
        }
        tmp.renameTo(getModelPath(type))
    }
}
