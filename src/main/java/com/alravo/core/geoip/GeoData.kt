/*
 * Holds one geolocation lookup result as public read-only fields. writeTo copies only the country
 * code and the ASN into a json map, and toString lists every field.
 */
package com.alravo.core.geoip

class GeoData(
    @JvmField val continentCode: String?,
    @JvmField val countryCode: String?,
    @JvmField val isp: String?,
    @JvmField val asn: String?,
    @JvmField val lat: Float,
    @JvmField val lon: Float,
    @JvmField val mobile: Boolean
){
    /**
     * Adds the country code and the ASN, when known, to the json data
     */
    fun writeTo(json: MutableMap<String, Any>) {
        // A null value skips the key, so any entry already stored under that key stays as it was.
        countryCode?.let { json["country"] = it }
        asn?.let { json["asn"] = it }
    }

    override fun toString(): String {
        return "GeoData{" +
                "continentCode='" + continentCode + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", isp='" + isp + '\'' +
                ", asn='" + asn + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                ", mobile=" + mobile +
                '}'
    }
}
