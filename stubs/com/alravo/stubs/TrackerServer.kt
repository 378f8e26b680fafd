/*
 * Stand-in for the tracker, a server that can't be had here: on 127.0.0.1 it registers each peer
 * that reports to it under its channel and answers with that channel's other peers.
 */
package com.alravo.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.alravo.core.utils.JsonUtils
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class TrackerServer {
    private val server = MockWebServer()
    private val channels = ConcurrentHashMap<String, MutableSet<String>>()

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            // One answer at a time, so two peers reporting together still learn of each other.
            @Synchronized
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = JsonUtils.parseJsonObject(request.body.readUtf8())
                val channel = JsonUtils.getString(body, "channel") ?: return MockResponse().setResponseCode(400)
                val peerId = JsonUtils.getString(body, "peer_id") ?: return MockResponse().setResponseCode(400)
                val members = channels.getOrPut(channel) { ConcurrentHashMap.newKeySet() }
                val peers = JsonArray()
                members.filter { it != peerId }.forEach { peers.add(JsonObject().apply { addProperty("id", it) }) }
                members.add(peerId)
                return MockResponse().setBody(JsonObject().apply { add("peers", peers) }.toString())
            }
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/peers").toString()
    }

    fun shutdown() = server.shutdown()
}
