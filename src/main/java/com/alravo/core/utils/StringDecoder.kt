package com.alravo.core.utils

/**
 * The code's hidden strings stay hidden: this decodes nothing and hands the text back as it is.
 * Callers that need the real address take it from a setting.
 */
object StringDecoder {
    @JvmStatic
    fun decode(encoded: String): String = encoded
}
