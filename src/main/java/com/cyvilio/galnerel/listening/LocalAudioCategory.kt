/*
 * Names six track attributes that match fields of LocalAudioTrack.
 */
package com.cyvilio.galnerel.listening

enum class LocalAudioCategory { ARTIST, ALBUM, GENRE, TRACK_NUMBER, PLAYLIST, FOLDER }
