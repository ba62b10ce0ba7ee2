/*
 * Converts between server-side UserSettings and the typed StudyPreferences the study UI reads, and
 * picks UI strings by the chosen app language. preferences() reads loosely typed JSON display
 * entries and falls back to defaults when an entry is missing, not a primitive, or out of range.
 * withPreferences() writes the same entries back into a SettingsPatch. t and appName depend only
 * on state.preferences.appLanguage.
 */
package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.model.SettingsPatch
import com.cyvilio.galnerel.model.UserSettings
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * These defaults apply only when a caller omits arguments. preferences() supplies its own
 * fallbacks.
 */
data class StudyPreferences(
    val appLanguage: String = "en",
    val cefrLevel: String = "B1",
    val translationLanguage: String = "en",
    val bilingualGlosses: Boolean = true,
    val phoneticsAudio: Boolean = true,
)

fun UserSettings.preferences(): StudyPreferences {
    /**
     * Only "en" or "zh-CN" is accepted. Any other string, JSON null or non-primitive yields
     * ENGLISH, so "fr" becomes "en".
     */
    val appLanguage = (display["appLanguage"] as? JsonPrimitive)
        ?.contentOrNull
        ?.takeIf { it in listOf(ENGLISH, SIMPLIFIED_CHINESE) }
        ?: ENGLISH
    val translationLanguage = (display["translationLanguage"] as? JsonPrimitive)
        ?.contentOrNull
        ?.takeIf { it in listOf(ENGLISH, SIMPLIFIED_CHINESE) }
        ?: ENGLISH
    /**
     * cefrLevel is copied without validation. The flags use booleanOrNull, so content such as
     * "yes" is not a boolean and falls back to true.
     */
    return StudyPreferences(
        appLanguage = appLanguage,
        cefrLevel = cefrLevel,
        translationLanguage = translationLanguage,
        bilingualGlosses = (display["bilingualGlosses"] as? JsonPrimitive)?.booleanOrNull ?: true,
        phoneticsAudio = (display["phoneticsAudio"] as? JsonPrimitive)?.booleanOrNull ?: true,
    )
}

fun UserSettings.onboardingComplete(): Boolean {
    // Only an explicit boolean true counts. A missing, null or non-boolean entry means onboarding
    // is not complete.
    return (display["onboardingComplete"] as? JsonPrimitive)?.booleanOrNull == true
}

/**
 * In the map plus, the right-hand entries replace same-named keys while other display keys
 * survive. Every save also sets onboardingComplete to true, and studyTimezone is passed through
 * unchanged.
 */
fun UserSettings.withPreferences(preferences: StudyPreferences): SettingsPatch {
    return SettingsPatch(
        cefrLevel = preferences.cefrLevel,
        studyTimezone = studyTimezone,
        display = display + mapOf(
            "appLanguage" to JsonPrimitive(preferences.appLanguage),
            "translationLanguage" to JsonPrimitive(preferences.translationLanguage),
            "bilingualGlosses" to JsonPrimitive(preferences.bilingualGlosses),
            "phoneticsAudio" to JsonPrimitive(preferences.phoneticsAudio),
            "onboardingComplete" to JsonPrimitive(true),
        )
    )
}

fun t(state: StudyUiState, english: String, chinese: String): String {
    // Every language other than SIMPLIFIED_CHINESE selects the english text.
    return if (state.preferences.appLanguage == SIMPLIFIED_CHINESE) chinese else english
}

fun appName(state: StudyUiState): String {
    return t(state, "iReadly", "i悦读")
}

const val ENGLISH = "en"

const val SIMPLIFIED_CHINESE = "zh-CN"
