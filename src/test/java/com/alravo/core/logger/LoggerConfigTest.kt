/*
 * Calls LoggerConfig.configure with different switches and checks where log lines end up. With the
 * console on, lines under tag P2P reach the Android log at info and above; with it off, nothing
 * does. The disk switch writes CSV rows to a file in external storage. A WsLogFormatStrategy holds
 * lines logged before the socket opens and sends them first, in order, in one JSON message of
 * records; a line logged while paused is in neither message, and later lines come in a message of
 * their own.
 */
package com.alravo.core.logger

import android.os.Environment
import com.alravo.core.utils.JsonUtils
import com.alravo.core.utils.WsManager.WsSender
import com.orhanobut.logger.Logger
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LoggerConfigTest {
    /**
     * ShadowLog captures android.util.Log output; only lines tagged P2P are kept.
     */
    private fun p2pLogs() = ShadowLog.getLogs().filter { it.tag == "P2P" }

    @Test
    fun consoleOnDropsBelowInfoAndOffPrintsNothing() {
        // VERBOSE is passed, yet the debug line is held back while the info line is printed.
        LoggerConfig.configure(true, false, Logger.VERBOSE, null)
        Logger.d("quiet line")
        Logger.i("loud line")
        assertTrue(p2pLogs().any { it.msg.contains("loud line") })
        assertTrue(p2pLogs().none { it.msg.contains("quiet line") })

        // ShadowLog keeps entries across configure calls, so it is cleared before the off case.
        ShadowLog.clear()
        LoggerConfig.configure(false, false, Logger.VERBOSE, null)
        Logger.e("silent line")
        assertEquals(emptyList<ShadowLog.LogItem>(), p2pLogs())
    }

    @Test
    fun saveToDiskWritesCsv() {
        LoggerConfig.configure(true, true, Logger.VERBOSE, null)
        Logger.w("disk line")
        // The row is written asynchronously, so the test polls for it for up to 5 s.
        val file = File(Environment.getExternalStorageDirectory(), "logger/logs_0.csv")
        val deadline = System.currentTimeMillis() + 5000
        while (!(file.exists() && file.readText().contains("disk line")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        // A row holds the tag between commas and ends with the message.
        assertTrue(file.readText().lines().any { it.contains(",P2P,") && it.endsWith("disk line") })
    }

    @Test
    fun socketGetsBufferedRecordsFirstInOrder() {
        val received = LinkedBlockingQueue<String>()
        val server = MockWebServer()
        // The server answers a close frame with its own, so stopConnect can complete.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                received.add(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }
        }))
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val sender = WsSender.Builder(RuntimeEnvironment.getApplication())
            .wsUrl("ws://127.0.0.1:${server.port}/").build()
        val strategy = WsLogFormatStrategy(sender)
        LoggerConfig.configure(true, false, Logger.VERBOSE, strategy)
        // Both lines are logged before startConnect, so the strategy must hold them until the
        // socket opens.
        Logger.i("one")
        Logger.d("two")
        sender.startConnect()
        val deadline = System.currentTimeMillis() + 5000
        while (!sender.isWsConnected && System.currentTimeMillis() < deadline) Thread.sleep(20)
        Logger.e("three")
        strategy.paused = true
        Logger.i("paused")
        strategy.paused = false
        Logger.i("four")

        // Each message is a JSON object whose records array holds level and text; the text's
        // prefix up to ': ' is cut off before comparing.
        fun texts(json: String?) = JsonUtils.getJsonArray(JsonUtils.parseJsonObject(json!!), "records")
            .map { it.asJsonObject.let { r -> r["level"].asInt to r["text"].asString.substringAfter(": ") } }
        assertEquals(listOf(Logger.INFO to "one", Logger.DEBUG to "two", Logger.ERROR to "three"),
            texts(received.poll(5, TimeUnit.SECONDS)))
        // four arrives in a second message, after the held lines and three went out together.
        assertEquals(listOf(Logger.INFO to "four"), texts(received.poll(5, TimeUnit.SECONDS)))
        sender.stopConnect()
        server.shutdown()
    }
}
