/*
 * Declares a suspending scan that returns the local audio library.
 */
package com.cyvilio.galnerel.listening

interface LocalAudioScanner {
    suspend fun scan(): LocalAudioLibrary
}
