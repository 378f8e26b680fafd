package com.alravo.core.utils

import okhttp3.OkHttpClient

/**
 * The shared client that signaling, polling and the geo lookup derive theirs from.
 */
object HttpClientBase {
    private val holder = object : LazyHolder<OkHttpClient>() {
        override fun createInitializer(): () -> OkHttpClient = { OkHttpClient() }
    }

    @JvmStatic
    fun getInstance(): OkHttpClient = holder.v
}
