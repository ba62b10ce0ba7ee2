/*
 * Kinds of follow, save, download-finished and Wi-Fi-required messages for listening.
 */
package com.cyvilio.galnerel.listening

enum class ListeningNotice {
    FOLLOWED,
    UNFOLLOWED,
    SAVED,
    UNSAVED,
    DOWNLOAD_FINISHED,
    WIFI_REQUIRED,
}
