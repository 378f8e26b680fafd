/*
 * Fetches media segments over HTTP, either asynchronously through a LoaderCallback or
 * synchronously by returning the response body to the caller. In the async path the whole body is
 * normally read and handed over as bytes. When buffering is requested and the length is known, the
 * body is instead wrapped in a ProgressInputStream and given to the callback as a stream. That
 * stream's listener appends each chunk to a SegmentBuffer and fans copies out to the buffer's
 * listeners. Requests come from buildRequest, and cancelAllRequests stops calls on the same
 * default client.
 */
package com.alravo.core.segment

import com.orhanobut.logger.Logger
import com.alravo.core.logger.LoggerConfig
import com.alravo.core.p2p.LoaderCallback
import com.alravo.core.utils.HttpClientHolder
import java.io.IOException
import java.nio.ByteBuffer
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

object HttpSegmentLoader {

    /**
     * Enqueues the GET on factory or the shared client, so results arrive on OkHttp's callback
     * thread. A network error reports code 0, and a bad status or processing error reports the
     * HTTP code.
     */
    @JvmStatic
    fun loadSegment(
        segment: SegmentBase,
        headers: Map<String, String>,
        callback: LoaderCallback,
        factory: Call.Factory?,
        buffered: Boolean,
    ) {
        val url = segment.urlString
        val sn = segment.sn
        val level = segment.level
        val segId = segment.segId
        var logMsg = "httploader load segment url: $url"
        if (headers.containsKey("Range")) {
            logMsg += " range ${headers["Range"]}"
        }
        if (LoggerConfig.isEnabled()) {
            Logger.d(logMsg)
        }
        // Assigned in onResponse before the stream is handed out, so the listener below sees the
        // buffer once reading starts.
        var segmentBuffer: SegmentBuffer? = null
        val progressListener = object : ProgressListener {
            override fun update(byteBuffer: ByteBuffer, done: Boolean) {
                segmentBuffer?.let { buffer ->
                    synchronized(buffer) {
                        // A chunk with no remaining bytes is ignored entirely, so its done flag is
                        // not applied either.
                        if (byteBuffer.hasRemaining()) {
                            if (done) {
                                buffer.ended = true
                            }
                            synchronized(buffer.listeners) {
                                buffer.buffers.add(byteBuffer)
                                for (listener in buffer.listeners) {
                                    // Each listener gets its own duplicate, so moving its position
                                    // or limit leaves the stored buffer and other listeners
                                    // untouched while sharing the bytes.
                                    val bb = byteBuffer.duplicate()
                                    listener.onData(bb, buffer.ended)
                                }
                            }
                            // No more data follows an ended buffer, so its listeners are released.
                            if (buffer.ended) {
                                buffer.listeners.clear()
                            }
                        }
                    }
                }
            }

            // ProgressInputStream calls this on close with the full body, so the buffered path
            // also ends in callback.onResponse.
            override fun bodyComplete(data: ByteArray, contentType: String) {
                callback.onResponse(data, contentType)
            }
        }
        val reqCall = factory ?: HttpClientHolder.instance.client
        val httpCall = reqCall.newCall(buildRequest(url, headers))
        httpCall.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Calls cancelled, for example by cancelAllRequests, end without any callback.
                if (call.isCanceled()) {
                    return
                }
                e.printStackTrace()
                callback.onFailure(segment.segId, 0, false)
            }

            override fun onResponse(call: Call, response: Response) {
                // Used only when the response has no content-type header.
                val defaultContentType: String = if (segment is DashSegment) {
                    DashSegment.DEFAULT_CONTENT_TYPE
                } else if (segment is HlsSegment) {
                    HlsSegment.DEFAULT_CONTENT_TYPE
                } else {
                    ""
                }

                try {
                    // A non-2xx status goes to the catch below and is reported with that status
                    // code.
                    if (!response.isSuccessful) throw IOException("status ${response.code()}")
                    val contentType = response.header("content-type", defaultContentType)!!
                    val body = response.body()!!
                    val length = body.contentLength()
                    // An unknown length (-1) or an empty body falls through to a plain full read.
                    if (buffered && length > 0) {
                        segmentBuffer =
                            SegmentBuffer(sn, level, segId, length.toInt())
                        val cb =
                            callback as SegmentLoaderCallback
                        val inputStream =
                            ProgressInputStream(
                                body,
                                progressListener
                            )
                        // The callback consumes the stream; its end or close flushes the last
                        // chunk and triggers bodyComplete.
                        cb.onResponseStream(
                            inputStream,
                            contentType,
                            length,
                            segmentBuffer!!
                        )
                    } else {
                        val dataByteArray: ByteArray = body.bytes()
                        body.close()
                        if (!call.isCanceled()) {
                            callback.onResponse(
                                dataByteArray,
                                contentType
                            )
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The reported code is the HTTP status, so a failure after a successful
                    // response still reports a 2xx code.
                    response.close()
                    callback.onFailure(segment.segId, response.code(), false)
                }
            }
        })
    }

    /**
     * Blocks the calling thread until the response headers arrive; headers may be null.
     */
    @JvmStatic
    fun loadSegmentSync(segment: SegmentBase, headers: Map<String, String>?, factory: Call.Factory?): ResponseBody {
        val url = segment.urlString
        var logMsg = "loadSegmentSync url: $url"
        if (null != headers && headers.containsKey("Range")) {
            logMsg += " range ${headers["Range"]}"
        }
        if (LoggerConfig.isEnabled()) {
            Logger.d(logMsg)
        }
        val reqCall = factory ?: HttpClientHolder.instance.client
        val httpCall = reqCall.newCall(buildRequest(url, headers))
        val resp = httpCall.execute()
        // The caller owns the returned body and must close it; an error status is an IOException.
        if (!resp.isSuccessful) {
            resp.close()
            throw IOException("status ${resp.code()}")
        }
        return resp.body()!!
    }

    @JvmStatic
    fun cancelAllRequests(factory: Call.Factory?) {
        // Only an OkHttpClient exposes a dispatcher, so other factories are left untouched.
        Logger.w("cancelAllRequests")
        val reqCall = factory ?: HttpClientHolder.instance.client
        if (reqCall is OkHttpClient) {
            reqCall.dispatcher().cancelAll()
        }
    }

    /**
     * The no-store cache control keeps responses out of OkHttp's cache. Caller headers are added
     * afterwards with addHeader, so a repeated name sends every value.
     */
    fun buildRequest(url: String, headers: Map<String, String>?): Request {
        val builder = Request.Builder().url(url)
            .removeHeader("User-Agent")
            .cacheControl(CacheControl.Builder().noStore().build())
            .method("GET", null)
        headers?.forEach { (k, v) ->
            builder.addHeader(k, v)
        }
        return builder.build()
    }
}
