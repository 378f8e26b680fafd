/*
 * Wraps an OkHttp response body in an InputStream. Every byte read through read(b, off, len) is
 * copied into a growing ByteBuffer and handed to a ProgressListener in PIECE_SIZE chunks as each
 * one fills. Closing, either explicitly or when a read yields no bytes, sends the final partial
 * chunk with done=true and then the whole buffered body through bodyComplete. Single-byte read,
 * skip, mark and reset go straight to the underlying stream and bypass the copy.
 */
package com.alravo.core.segment

import com.alravo.core.segment.SegmentBuffer.Companion.PIECE_SIZE
import com.alravo.core.utils.ResponseBodyUtils
import java.io.InputStream
import java.nio.BufferOverflowException
import java.nio.ByteBuffer
import okhttp3.ResponseBody

class ProgressInputStream(
    private val responseBody: ResponseBody,
    private val progressListener: ProgressListener,
) : InputStream() {
    private val contentLength = responseBody.contentLength()
    /** The most the buffer may hold: contentLength, or no bound when the length is unknown (-1). */
    private val bufferLimit = if (contentLength < 0) Long.MAX_VALUE else contentLength
    /**
     * The initial buffer holds at most one 64000-byte chunk; ensureCapacity grows it toward
     * bufferLimit as more data arrives.
     */
    private var byteBuffer = ByteBuffer.allocate(bufferLimit.coerceAtMost(PIECE_SIZE.toLong()).toInt())
    private val stream = responseBody.byteStream()
    private var marked = false

    /**
     * Bytes of the current unfinished chunk; chunkIndex counts emitted chunks, and chunk k starts
     * at k*PIECE_SIZE in byteBuffer.
     */
    @Volatile
    private var chunkBytesRead = 0L
    private var closed = false
    private var chunkIndex = 0

    override fun read(): Int {
        return stream.read()
    }

    override fun read(b: ByteArray): Int {
        return read(b, 0, b.size)
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        // After close, reads report end of stream without touching the released body.
        if (closed) return -1
        val bytesRead = stream.read(b, off, len)
        // A zero-length body, invalid offsets or a read with no bytes skip buffering.
        if (contentLength != 0L && off >= 0 && len >= 0 && off <= b.size && b.size - off >= len && bytesRead > 0) {
            if (!marked) {
                marked = true
                byteBuffer.mark()
            }
            ensureCapacity(bytesRead)
            byteBuffer.put(b, off, bytesRead)
            chunkBytesRead += bytesRead
            // Each complete 64000-byte chunk is passed on to the listener as soon as it is buffered
            if (chunkBytesRead >= PIECE_SIZE) {
                chunkBytesRead -= PIECE_SIZE
                val chunk = ByteArray(PIECE_SIZE)
                val chunkStart = chunkIndex * PIECE_SIZE
                System.arraycopy(
                    byteBuffer.array(),
                    chunkStart,
                    chunk,
                    0,
                    PIECE_SIZE
                )
                val duplicate = ByteBuffer.wrap(chunk)
                // done is true when this chunk ends the declared length; with an unknown length
                // (-1) it stays false and close sends the end.
                progressListener.update(duplicate, byteBuffer.position() == contentLength.toInt())
                chunkIndex++
            }
        } else {
            // End of stream (-1) or a zero-byte read closes the stream, which emits the tail and
            // the full body.
            if (bytesRead <= 0) {
                close()
            }
        }
        return bytesRead
    }

    /**
     * The capacity at least doubles. For example, with capacity C, position C-10 and 100 extra
     * bytes, the new capacity is 2C, or bufferLimit if that is smaller.
     */
    private fun ensureCapacity(extra: Int) {
        val required = byteBuffer.position().toLong() + extra
        if (required <= byteBuffer.capacity()) return
        // Growth never passes bufferLimit, so a body longer than its declared length throws here
        // instead of being buffered.
        if (required > bufferLimit || required > Int.MAX_VALUE) throw BufferOverflowException()
        val newCapacity = maxOf(byteBuffer.capacity() * 2L, required)
            .coerceAtMost(bufferLimit)
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()
        val grown = ByteBuffer.allocate(newCapacity)
        // Only the filled prefix is copied; the new buffer's position ends where the old one did,
        // so later puts append.
        grown.put(byteBuffer.array(), 0, byteBuffer.position())
        byteBuffer = grown
    }

    override fun skip(n: Long): Long {
        return stream.skip(n)
    }

    override fun available(): Int {
        return stream.available()
    }

    override fun close() {
        if (closed) return
        closed = true
        ResponseBodyUtils.closeQuietly(responseBody)
        // With nothing pending, the final full chunk already went out from read with its own done
        // flag.
        if (chunkBytesRead > 0) {
            // Remaining bytes after the last full chunk
            val size = (if (contentLength >= 0) contentLength.toInt() else byteBuffer.position()) - chunkIndex * PIECE_SIZE
            if (size in 1..PIECE_SIZE) {
                val chunk = ByteArray(size)
                val chunkStart = chunkIndex * PIECE_SIZE
                // If fewer bytes arrived than declared, only those are copied and the rest of the
                // chunk stays zero.
                val available = (byteBuffer.position() - chunkStart).coerceIn(0, size)
                System.arraycopy(byteBuffer.array(), chunkStart, chunk, 0, available)
                val duplicate = ByteBuffer.wrap(chunk)
                progressListener.update(duplicate, true)
            } else {
                println("error in ProgressInputStream, size is $size")
            }
        }
        // A fully filled buffer is passed without copying; otherwise only the written prefix is
        // copied.
        val data = if (byteBuffer.position() == byteBuffer.capacity()) {
            byteBuffer.array()
        } else {
            byteBuffer.array().copyOf(byteBuffer.position())
        }
        // The content type comes from the body itself, or "" when it has none.
        progressListener.bodyComplete(
            data,
            responseBody.contentType()?.toString() ?: ""
        )
    }

    override fun mark(readlimit: Int) {
        stream.mark(readlimit)
    }

    override fun reset() {
        stream.reset()
    }

    override fun markSupported(): Boolean {
        return stream.markSupported()
    }
}
