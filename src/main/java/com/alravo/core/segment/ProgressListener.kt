/*
 * Callbacks for a body as it is read: each chunk with a done flag, then the whole body.
 */
package com.alravo.core.segment

import java.nio.ByteBuffer

interface ProgressListener {
    fun update(byteBuffer: ByteBuffer, done: Boolean)
    fun bodyComplete(data: ByteArray, contentType: String)
}
