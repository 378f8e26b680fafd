package com.alravo.core.utils

import com.orhanobut.logger.Logger

class EngineException(cause: Throwable) : Exception(cause)

/**
 * Reports the engine's errors that no caller is waiting for.
 */
class GlobalInstance private constructor() {
    fun onSignalException(e: EngineException) {
        Logger.e("signal exception: ${e.cause?.message}")
    }

    companion object {
        private val instance = GlobalInstance()

        @JvmStatic
        fun getInstance(): GlobalInstance = instance
    }
}
