/*
 * Holds a language code, four name strings and a badge string.
 */
package com.cyvilio.galnerel.study

internal data class LanguageOption(
    val code: String,
    val name: String,
    val native: String,
    val chineseName: String,
    val chineseNative: String,
    val badge: String
)
