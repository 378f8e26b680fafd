/*
 * Provides one shared Handler bound to the main looper, and the private constructor keeps the
 * class from being instantiated.
 */
package com.alravo.core.p2p

import android.os.Handler
import android.os.Looper

class MainHandler private constructor() {
    companion object {
        private val mainHandler = Handler(Looper.getMainLooper())
        fun getMainHandler(): Handler {
            return mainHandler
        }
    }
}
