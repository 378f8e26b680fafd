/*
 * Prints a message to the Android log only when its priority reaches both the configured level and
 * INFO, so DEBUG and VERBOSE never print.
 */
package com.alravo.core.logger

import android.util.Log
import com.orhanobut.logger.LogStrategy
import com.orhanobut.logger.Logger

class P2pLogStrategy(private val level: Int) : LogStrategy {
    override fun log(priority: Int, tag: String?, message: String) {
        val _tag = tag ?: "P2P"
        if (priority >= level && priority >= Logger.INFO) {
            Log.println(priority, _tag, message)
        }
    }
}
