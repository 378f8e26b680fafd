/*
 * Builds the process's one OkHttpClient with fixed headers, a BackupDns resolver and fixed
 * timeouts. createInstance makes the holder on its first call.
 */
package com.alravo.core.utils

import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol

class HttpClientHolder(
    token: String,
    appid: String,
    userAgent: String,
    alternativeIp: String?
) {
    companion object {
        @Volatile
        lateinit var instance: HttpClientHolder
            private set

        @JvmStatic
        fun createInstance(
            token: String, appid: String, userAgent: String, alternativeIp: String?
        ): HttpClientHolder {
            // Later calls get the first holder whatever they pass. Reading instance before any
            // call throws, since it is lateinit.
            return if (::instance.isInitialized) instance
            else HttpClientHolder(token, appid, userAgent, alternativeIp).also { instance = it }
        }
    }

    val client: OkHttpClient

    init {
        // NO_PROXY sends every request direct, ignoring any system proxy.
        val clientBuilder = OkHttpClient.Builder().proxy(Proxy.NO_PROXY)

        with(clientBuilder) {
            retryOnConnectionFailure(true)

            addInterceptor { chain ->
                val request = chain.request().newBuilder().apply {
                    header("User-Agent", userAgent)
                    header("token", token)
                    header("appid", appid)
                }.build()

                try {
                    chain.proceed(request)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any failure reaches okhttp callers as an IOException with no message; the
                    // original exception is only printed.
                    throw IOException()
                }
            }

            dns(BackupDns(alternativeIp ?: "203.0.113.10"))

            readTimeout(30, TimeUnit.SECONDS)
            connectTimeout(20, TimeUnit.SECONDS)
            // Keeps zero idle connections, so each request after an idle gap opens a new one.
            connectionPool(ConnectionPool(0, 5, TimeUnit.MINUTES))
            protocols(listOf(Protocol.HTTP_1_1))
        }

        client = clientBuilder.build()
    }
}
