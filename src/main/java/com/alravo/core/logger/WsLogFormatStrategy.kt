/*
 * Turns each log message into a record with its priority and a time-of-day prefix, then sends it
 * over the websocket as JSON. While the socket is disconnected, records wait in a bounded queue
 * and go out in front of the next message once it connects. While paused is set, messages are
 * dropped, not queued.
 */
package com.alravo.core.logger

import com.orhanobut.logger.FormatStrategy
import com.alravo.core.utils.JsonUtils
import com.alravo.core.utils.WsManager.WsSender
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue

class WsLogFormatStrategy(private val uploader: WsSender) : FormatStrategy {

    /**
     * A single Date whose time is reset on each call, so one object is reused for every message.
     */
    private val timestamp = Date()
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.UK)
    /**
     * Holds at most 1000 records, and offer returns false when the queue is full, so records
     * beyond that are lost.
     */
    private val pending: BlockingQueue<Map<String, Any>> = ArrayBlockingQueue(1000)

    @Volatile
    var paused: Boolean = false

    override fun log(priority: Int, tag: String?, message: String) {
        if (paused)
            return
        timestamp.time = System.currentTimeMillis()
        val logContent = "${timeFormat.format(timestamp)}: $message"
        val record = LinkedHashMap<String, Any>()
        record["level"] = priority
        record["text"] = logContent
        if (uploader.isWsConnected) {
            val logRecords = ArrayList<Map<String, Any>>()
            // Draining in queue order keeps the oldest first; two buffered records plus the
            // current one give a batch of three.
            while (!pending.isEmpty()) {
                val pendingRecord = pending.poll()
                logRecords.add(pendingRecord)
            }
            logRecords.add(record)
            val data = LinkedHashMap<String, Any>()
            data["records"] = logRecords
            val json = JsonUtils.toJson(data)!!
            uploader.send(json)
        } else {
            pending.offer(record)
        }
    }
}
