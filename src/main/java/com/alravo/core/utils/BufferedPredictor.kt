package com.alravo.core.utils

/**
 * Stands for the player's buffer when the player says nothing of it: nothing known counts as an
 * empty buffer, so loads take the low-buffer path.
 */
class BufferedPredictor {
    fun estimate(): Long = 0L

    companion object {
        @JvmStatic
        val instance = BufferedPredictor()
    }
}
