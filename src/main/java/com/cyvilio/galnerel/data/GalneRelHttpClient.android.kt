/*
 * Creates the Android Ktor client on OkHttp, applying the shared timeouts and reordering DNS
 * results for the API host.
 */
package com.cyvilio.galnerel.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.net.Inet6Address
import okhttp3.Dns

fun createGalneRelHttpClient(): HttpClient = HttpClient(OkHttp) {
    configureGalneRelTimeouts()
    engine {
        // For the API host, IPv4 addresses are tried before IPv6 ones.
        dns = Dns { hostname ->
            val addresses = Dns.SYSTEM.lookup(hostname)
            if (hostname.equals("api.galnerel.example", ignoreCase = true)) {
                // Stable sort, so IPv4 addresses (false) come first and each group keeps the
                // system order.
                addresses.sortedBy { it is Inet6Address }
            } else {
                addresses
            }
        }
    }
}
