package com.cyvilio.galnerel.data

/**
 * The two-letter region implied by a BCP-47 language tag, when it carries one; otherwise "".
 *
 * Looks at the subtags after the language, up to the first single-character subtag, and returns
 * the first one made of exactly two letters (`zh-Hant-TW` → `TW`).
 */
fun regionFromLanguageTag(language: String): String =
    language.split('-', '_')
        .drop(1)                                        // the language itself carries no region
        .takeWhile { it.length > 1 }                    // singleton subtags start extensions
        .firstOrNull { it.length == 2 && it.all(Char::isLetter) }
        .orEmpty()

/** The podcast directory's country for this device: the region of its default locale. */
fun devicePodcastCountryCode(): String = regionFromLanguageTag(java.util.Locale.getDefault().toLanguageTag())
