package com.alravo.core.utils

import java.io.BufferedReader
import java.io.IOException
import java.util.NoSuchElementException
import java.util.Queue

internal class LineReader(
    private val extraLines: Queue<String>,
    private val reader: BufferedReader
) {
    private var currentLine: String? = null

    @Throws(IOException::class)
    fun hasNextLine(): Boolean {
        if (currentLine != null) return true

        if (!extraLines.isEmpty()) {
            currentLine = extraLines.poll()
            return true
        }

        while (true) {
            currentLine = reader.readLine()
            if (currentLine == null) return false

            // Skip blank lines.
            val end = currentLine!!.trim { it <= ' ' }.also { currentLine = it }.length
            if (end > 0) return true
        }
    }

    @Throws(IOException::class)
    fun nextLine(): String {
        if (!hasNextLine()) throw NoSuchElementException()

        val result = currentLine
        currentLine = null
        return result!!
    }
}
