/*
 * Robolectric UI tests that drive MainActivity through its visible texts. The first serves the
 * tiny model from a local HTTP server to check a download, a failed load of an invalid file, a
 * retry after that file is fixed, and a failed download of a model the server lacks. The second
 * feeds fake microphone input to check the too-short message, transcription, the duration display
 * and copying.
 */
package com.oblelor.voxi

import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private val model = javaClass.getResourceAsStream("/ggml-tiny.bin")!!.readBytes()

    /**
     * Waits up to ten seconds for any node whose text contains the given string.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, true).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    @Test
    fun downloadsChoosesAndLoadsModels() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/ggml-tiny.bin") { it.sendResponseHeaders(200, model.size.toLong()); it.responseBody.use { b -> b.write(model) } }
        server.start()
        System.setProperty("voxi.model.url", "http://127.0.0.1:${server.address.port}/")
        // The invalid base file makes the first load fail; it is then overwritten with the real
        // model and loaded again.
        val base = File(app.filesDir, "ggml-base.bin").apply { writeText("not a model") }
        ActivityScenario.launch(MainActivity::class.java)
        click("Download model")
        waitFor("Tiny model loaded")
        click("Base")
        waitFor("Failed to load model: ")
        base.writeBytes(model)
        click("Load model")
        waitFor("Base model loaded")
        // The server has no path for the small model, so this download gets a non-200 reply.
        click("Small")
        click("Download model")
        waitFor("Download failed")
        server.stop(0)
    }

    @Test
    fun recordsTranscribesAndCopies() {
        File(app.filesDir, "ggml-tiny.bin").writeBytes(model)
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO")
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("Tiny model loaded")
        // Each call makes the shadow recorder hand out exactly the given number of samples, waits
        // until all of them are read, then stops.
        fun record(samples: Int) {
            var left = samples
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                override fun readInFloatArray(audioData: FloatArray, offset: Int, size: Int, blocking: Boolean) =
                    minOf(size, left).also { left -= it }
            })
            click("Record")
            waitFor("Stop")
            rule.waitUntil(10_000) { left == 0 }
            click("Stop")
        }
        // At 16 kHz, 8000 samples are half a second and 24000 samples are 1.5 s, which matches the
        // duration text expected below.
        record(8000)
        waitFor("Too short, try again")
        record(24000)
        waitFor("hello")
        waitFor("1.5 s")
        click("Copy")
        assertEquals("hello", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }
}
