/*
 * Serializable pair of an ID token and a refresh token.
 */
package com.cyvilio.galnerel.data

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthTokens(
    val idToken: String,
    val refreshToken: String,
)
