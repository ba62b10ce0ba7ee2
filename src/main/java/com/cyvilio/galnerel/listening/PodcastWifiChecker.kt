package com.cyvilio.galnerel.listening

interface PodcastWifiChecker {
    fun isWifiConnected(): Boolean
}
