package com.cyvilio.galnerel.listening

/**
 * Thrown when a download is refused because the network is not Wi-Fi and the setting asks for Wi-Fi only.
 */
internal class WifiOnlyDownloadBlocked : IllegalStateException()
