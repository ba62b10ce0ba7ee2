/*
 * Every screen the listening section can show, from home through to the player.
 */
package com.cyvilio.galnerel.listening

enum class ListeningPage {
    HOME,
    SEARCH,
    TRENDING,
    SHOWS,
    CHANNELS,
    CATEGORIES,
    BROWSE,
    FOLLOWING,
    DOWNLOADS,
    SAVED,
    LOCAL,
    LOCAL_CATEGORY,
    SHOW,
    EPISODE,
    PLAYER,
}
