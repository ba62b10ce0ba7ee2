/*
 * Creates each PronunciationPlayer as a new AndroidPronunciationPlayer instance.
 */
package com.cyvilio.galnerel.study

fun createPronunciationPlayer(): PronunciationPlayer = AndroidPronunciationPlayer()
