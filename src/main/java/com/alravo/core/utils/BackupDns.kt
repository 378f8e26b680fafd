package com.alravo.core.utils

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

/**
 * Resolves through the system DNS, drops loopback results and then appends
 * the alternative address when one is given.
 */
class BackupDns(
    private val alternativeIp: String?
) : Dns {

    override fun lookup(hostname: String): List<InetAddress> {
        val addresses: MutableList<InetAddress> = ArrayList()
        var systemAddresses: List<InetAddress>? = null
        try {
            systemAddresses = Dns.SYSTEM.lookup(hostname)
        } catch (e: UnknownHostException) {
            e.printStackTrace()
        }
        if (systemAddresses != null && systemAddresses.isNotEmpty()) {
            for (address in systemAddresses) {
                if (!address.isLoopbackAddress) {
                    addresses.add(address)
                }
            }
        }
        if (alternativeIp != null) {
            try {
                val address = InetAddress.getByName(alternativeIp)
                addresses.add(address)
            } catch (e: UnknownHostException) {
                e.printStackTrace()
            }
        }
        return addresses
    }
}
