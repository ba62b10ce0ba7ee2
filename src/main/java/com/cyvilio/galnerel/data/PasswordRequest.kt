/*
 * Serializable pair of an email and a password.
 */
package com.cyvilio.galnerel.data

import kotlinx.serialization.Serializable

@Serializable
internal data class PasswordRequest(
    val email: String,
    val password: String,
)
