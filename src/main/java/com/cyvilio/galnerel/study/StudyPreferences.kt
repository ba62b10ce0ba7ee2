package com.cyvilio.galnerel.study

/**
 * `message` and `metadata` switch to Chinese only for appLanguage "zh-CN".
 */
data class StudyPreferences(
    val appLanguage: String = "en",
    val cefrLevel: String = "B1",
    val translationLanguage: String = "en",
    val bilingualGlosses: Boolean = true,
    val phoneticsAudio: Boolean = true,
)
