/*
 * Checks sign-up input and returns one user-facing message per failing field, keyed by
 * SignUpRequest's property names. Each field stops at its first failing rule, and an empty map
 * means every field passed. The sign-up check reuses the standalone email check.
 */
package com.cyvilio.galnerel.data

import kotlin.text.Regex

const val SIGNUP_NAME_HINT = "Use 2\u2013120 characters: letters, numbers, spaces or common name punctuation."
const val SIGNUP_PASSWORD_HINT = "Use 8\u2013128 characters with no whitespace."

private val namePattern = Regex("^[\\p{L}\\p{M}\\p{N} ._'\u2019\u00B7-]+\$")
private val letterPattern = Regex("\\p{L}")
private val emailPattern = Regex("^[A-Za-z0-9.!#\$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)+\$")

/**
 * Counts code points rather than chars, so an emoji stored as a surrogate pair counts as 1.
 */
private fun String.characterCount(): Int = count { !it.isLowSurrogate() }

/** Returns an error message for an invalid email address, or null when it is acceptable. */
fun emailValidationError(value: String): String? {
    val email = value.trim()
    if (email.isEmpty()) return "Enter your email address."
    val localPart = email.substringBefore('@')
    val domain = email.substringAfter('@', missingDelimiterValue = "")
    // The pattern allows only one '@', so the domain is everything after it and each dot-separated
    // label is held to 63 characters.
    if (
        email.length > 254 ||
        !emailPattern.matches(email) ||
        localPart.length > 64 ||
        localPart.startsWith('.') ||
        localPart.endsWith('.') ||
        localPart.contains("..") ||
        domain.split('.').any { it.length > 63 }
    ) {
        return "Enter a valid email address."
    }
    return null
}

/**
 * Validates the sign-up input.
 * Keys are the exact JSON field names from SignUpRequest.
 */
fun signUpValidationErrors(name: String, email: String, password: String, confirmPassword: String): Map<String, String> = buildMap {
    val trimmedName = name.trim()
    when {
        trimmedName.isEmpty() -> put("name", "Enter your name.")
        trimmedName.characterCount() !in 2..120 -> put("name", "Name must have 2\u2013120 characters.")
        // Names need at least one letter, so "42" fits the pattern but fails here.
        !namePattern.matches(trimmedName) || !letterPattern.containsMatchIn(trimmedName) ->
            put("name", SIGNUP_NAME_HINT)
    }

    emailValidationError(email)?.let { put("email", it) }

    when {
        password.isBlank() -> put("password", "Enter a password.")
        password.any { it.isWhitespace() || it == '\u0085' || it == '\uFEFF' } ->
            put("password", "Password must not contain whitespace.")
        password.characterCount() !in 8..128 ->
            put("password", "Password must have 8\u2013128 characters.")
    }

    when {
        confirmPassword.isBlank() -> put("confirmPassword", "Confirm your password.")
        // Compares against the untrimmed password, so a mismatch is reported even when the
        // password has its own error.
        password != confirmPassword -> put("confirmPassword", "Passwords do not match.")
    }
}
