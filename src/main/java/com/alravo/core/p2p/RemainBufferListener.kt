package com.alravo.core.p2p

import com.orhanobut.logger.Logger
import com.alravo.core.segment.ProgressListener
import java.nio.ByteBuffer

/**
 * Feeds HTTP-loaded remaining pieces into the synthesizer; index advances by one per update call.
 */
class RemainBufferListener(
    val synthesizer: Synthesizer, val bytesTotal: Long, val startTime: Long,
    var index: Int
) : ProgressListener {
    override fun update(progressBuffer: ByteBuffer, done: Boolean) {
        if (synthesizer.destroyed) {
            return
        }
        if (done) {
            // Integer bytes per ms; an elapsed time of 0 ms counts as 1 ms.
            val speed = bytesTotal.toInt() / (System.currentTimeMillis() - startTime).toInt().coerceAtLeast(1)
            // Smooths speed as 40% old average plus 60% new sample, e.g. 100 and 200 give 160.
            synthesizer.coordinator.averageSpeed =
                (synthesizer.coordinator.averageSpeed * 0.4 + speed * 0.6).toInt()
        }
        if (synthesizer.bufArr[index] == null) {
            // Piece numbers passed are index+1; slots already filled are logged and skipped,
            // though index still advances.
            synthesizer.receivePieceData(
                false,
                index + 1, progressBuffer, false
            )
        } else {
            Logger.w("loadRemainBufferByHttp already has $index")
        }
        index += 1
    }

    override fun bodyComplete(body: ByteArray, contentType: String) {
    }

}
