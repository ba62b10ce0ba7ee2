package com.cyvilio.galnerel.listening

internal enum class ListeningIcon {
    Back,
    Search,
    Trending,
    Shows,
    Channels,
    Categories,
    Following,
    Downloads,
    Downloaded,
    Saved,
    SavedFilled,
    Play,
    Pause,
    Chevron,
    Local,
}
