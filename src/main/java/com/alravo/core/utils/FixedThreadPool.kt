/*
 * Four daemon threads named p2p-pool, shared by the whole process. Tasks beyond four wait in the
 * executor's unbounded queue, and the threads do not keep the process alive.
 */
package com.alravo.core.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object FixedThreadPool {
    private val pool: ExecutorService = Executors.newFixedThreadPool(4) { r ->
        Thread(r, "p2p-pool").apply { isDaemon = true }
    }

    @JvmStatic
    fun getInstance(): ExecutorService = pool
}
