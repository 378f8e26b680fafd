/*
 * A java.util.Timer task that, when it fires, calls the synthesizer's onTimeout with its restart
 * flag and true.
 */
package com.alravo.core.p2p

import java.util.TimerTask

class TimeoutTask(private val synthesizer: Synthesizer, private val restart: Boolean) : TimerTask() {
    override fun run() {
        synthesizer.onTimeout(restart, true)
    }
}
