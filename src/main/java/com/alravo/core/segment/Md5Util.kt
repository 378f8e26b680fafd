/*
 * Hex-encodes the MD5 digest of a string's UTF-8 bytes as 32 lowercase hex characters, turning a
 * missing MD5 provider into an IllegalStateException.
 */
package com.alravo.core.segment

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.text.Charsets

object Md5Util {
    @JvmStatic
    fun md5Hex(key: String): String {
        try {
            val md5 = MessageDigest.getInstance("MD5")
            val digest = md5.digest(key.toByteArray(Charsets.UTF_8))
            val sb = StringBuffer()
            for (b in digest) {
                // %02x keeps the leading zero and treats the byte as unsigned, so 0x0a gives "0a"
                // and -1 gives "ff".
                sb.append(String.format("%02x", b))
            }
            return sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            throw IllegalStateException(e)
        }
    }
}
