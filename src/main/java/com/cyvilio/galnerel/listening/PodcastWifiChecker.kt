/*
 * Exposes the check behind an interface and builds the Android implementation once per application
 * context. Each call to isWifiConnected reads the current active network, so the answer follows
 * network changes without a listener.
 */
package com.cyvilio.galnerel.listening

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

interface PodcastWifiChecker {
    fun isWifiConnected(): Boolean
}

/** Checks whether the active network is Wi-Fi (or Ethernet, which is not metered either). */
@Composable
fun rememberPodcastWifiChecker(): PodcastWifiChecker {
    val context = LocalContext.current.applicationContext
    return remember(context) {
        object : PodcastWifiChecker {
            override fun isWifiConnected(): Boolean {
                // A missing connectivity service yields false instead of an exception.
                val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return false
                // With no active network, or no capabilities reported for it, the answer is false.
                val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return false
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            }
        }
    }
}
