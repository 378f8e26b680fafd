/*
 * Points GeoIpFetcher at a local MockWebServer and checks how a JSON answer becomes GeoData.
 * Fields come from a success body, with asn taken as the number after AS in the as field. A fail
 * status or an error code such as 500 raises IOException. writeTo copies only country and asn into
 * a map and adds nothing when they are null.
 */
package com.alravo.core.geoip

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import java.io.IOException
import java.net.InetAddress

class GeoIpFetcherTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // API_URL and alternativeIp are static, so they are set before each test to reach this
        // server on the port the OS picked for port 0.
        GeoIpFetcher.API_URL = "http://127.0.0.1:${server.port}/json"
        GeoIpFetcher.alternativeIp = "127.0.0.1"
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun fetchParsesTheServiceAnswer() {
        server.enqueue(MockResponse().setBody("""{"status":"success","continentCode":"EU","countryCode":"DE",
            "isp":"Google LLC","as":"AS15169 Google LLC","lat":52.5,"lon":13.25,"mobile":true}"""))
        val geo = GeoIpFetcher.fetch()
        assertEquals("/json", server.takeRequest().path)
        // The as value is AS15169 followed by a name; only 15169 is kept as asn.
        assertEquals(listOf("EU", "DE", "Google LLC", "15169"), listOf(geo.continentCode, geo.countryCode, geo.isp, geo.asn))
        assertEquals(listOf(52.5f, 13.25f, true), listOf(geo.lat, geo.lon, geo.mobile))
    }

    @Test
    fun failStatusAndServerErrorThrow() {
        server.enqueue(MockResponse().setBody("""{"status":"fail","message":"reserved range"}"""))
        // This answer has a success body but status 500, so the status code alone must cause the
        // failure.
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"status":"success"}"""))
        assertThrows(IOException::class.java) { GeoIpFetcher.fetch() }
        assertThrows(IOException::class.java) { GeoIpFetcher.fetch() }
        // Two fetches, two requests: neither failure is retried.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun writeToAddsOnlyKnownFields() {
        val json = mutableMapOf<String, Any>()
        GeoData("EU", "DE", "isp", "15169", 0f, 0f, false).writeTo(json)
        // continent and isp are set here but are not written.
        assertEquals(mapOf("country" to "DE", "asn" to "15169"), json)
        val empty = mutableMapOf<String, Any>()
        GeoData(null, null, null, null, 0f, 0f, false).writeTo(empty)
        assertEquals(emptyMap<String, Any>(), empty)
    }
}
