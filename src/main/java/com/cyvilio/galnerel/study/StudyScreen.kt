/*
 * Defines a fixed set of named screen constants with no attached data or behavior.
 */
package com.cyvilio.galnerel.study

/**
 * Declaration order sets each constant's ordinal and comparison order, so reordering entries
 * changes both.
 */
enum class StudyScreen {
    SPLASH,
    DEVELOPMENT,
    PREPARING,
    LOGIN,
    SIGN_UP,
    RESET_PASSWORD,
    ONBOARD_APP_LANGUAGE,
    ONBOARD_CEFR_LEVEL,
    ONBOARD_TRANSLATION_LANGUAGE,
    TODAY,
    READER,
    CARD,
    WORD_DETAIL,
    PRACTICE,
    RESULT,
    HISTORY,
    LIBRARY,
    LISTENING,
    BOOK_READER,
    REVIEWS,
    SETTINGS,
    PROMOTION,
}
