/*
 * Pre-creates poolSize peer channels from the config's ICE servers and hands them out through
 * acquire, which builds a fresh channel whenever the pool is empty. Twenty seconds after
 * construction, the main-thread handler closes and discards every channel still in the pool.
 */
package com.alravo.core.p2p

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentLinkedQueue

class PeerChannelPool(
    private val config: P2pConfig,
    poolSize: Int,
) {
    private val pool = ConcurrentLinkedQueue<PeerChannel>()
    private val handler = Handler(Looper.getMainLooper())
    private val cleanupTask = Runnable { clearPool() }

    init {
        for (i in 0 until poolSize) {
            pool.add(createChannel())
        }
        handler.postDelayed(cleanupTask, 20_000)
    }

    @Synchronized
    fun clearPool() {
        for (peerChannel in pool) {
            peerChannel.close()
        }
        pool.clear()
        // Also cancels the pending cleanup when clearPool is called before the delay ends, since
        // this handler posts nothing else.
        handler.removeCallbacksAndMessages(null)
    }

    @Synchronized
    fun acquire(): PeerChannel {
        return if (pool.isEmpty()) {
            PeerChannel(
                System.currentTimeMillis().toString(), true,
                null, config.iceServers
            )
        } else {
            // Returns the oldest pooled channel.
            pool.poll()
        }
    }

    private fun createChannel(): PeerChannel {
        return PeerChannel(
            System.currentTimeMillis().toString(),
            true, null, config.iceServers
        )
    }
}
