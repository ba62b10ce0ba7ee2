/*
 * Holds one level's code, English and Chinese titles and descriptions, and examples.
 */
package com.cyvilio.galnerel.study

data class LevelOption(
    val code: String,
    val title: String,
    val chineseTitle: String,
    val description: String,
    val chineseDescription: String,
    val examples: String,
)
