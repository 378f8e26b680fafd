/*
 * Fetches geolocation data with one blocking HTTP GET to API_URL and builds a GeoData from the
 * json reply. Failures reach the caller as IOException: a non-success HTTP code, a status field
 * other than success, or an error raised by the call itself.
 */
package com.alravo.core.geoip

import com.google.gson.JsonObject
import com.alravo.core.utils.BackupDns
import com.alravo.core.utils.HttpClientBase
import com.alravo.core.utils.JsonUtils
import com.alravo.core.utils.StringDecoder
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Fetch geoip data from a remote service
 */
internal object GeoIpFetcher {
    // The service address and the resolver's alternative address are settings a caller may point
    // elsewhere.
    var API_URL = StringDecoder.decode("aHR0cHM6Ly9wcm8uaXAtYXBpLmNvbS9qc29uP2ZpZWxkcz0yMTgxODI2JmtleT1iZlphQUNBTXVzV0p1Sko=")

    var alternativeIp = "203.0.113.10"

    @Throws(IOException::class)
    fun fetch(): GeoData {
        // Each fetch builds a fresh client from the shared instance with an 800 ms read timeout,
        // no retry on connection failure and a BackupDns given alternativeIp, so a changed
        // alternativeIp applies from the next fetch on.
        val client = HttpClientBase.getInstance().newBuilder().run {
            readTimeout(800, TimeUnit.MILLISECONDS)
            retryOnConnectionFailure(false)
            dns(BackupDns(alternativeIp))
            build()
        }
        val request = Request.Builder()
            .url(API_URL)
            .build()

        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            throw IOException("request failed with code " + response.code())
        }
        val content = response.body()!!.string()
        val json: JsonObject = JsonUtils.parseJsonObject(content)
        // The comparison ignores case, so "SUCCESS" also passes.
        if (!JsonUtils.getString(json, "status").equals("success", ignoreCase = true)) {
            throw IOException("status failed")
        }

        val continentCode = JsonUtils.getString(json, "continentCode")
        val countryCode = JsonUtils.getString(json, "countryCode")
        val isp = JsonUtils.getString(json, "isp")
        val asRaw = JsonUtils.getString(json, "as")
        val lat = JsonUtils.getFloat(json, "lat")
        val lon = JsonUtils.getFloat(json, "lon")
        val mobile = JsonUtils.getBoolean(json, "mobile")
        return GeoData(
            continentCode,
            countryCode,
            isp,
            asRaw?.split(" ".toRegex())?.first()?.let {
                if (it.length >= 3) {
                    it.substring(2)
                } else {
                    null
                }
            },
            lat,
            lon,
            mobile,
        )
    }
}
