/*
 * Serializable pair of tokens whose snake_case property names serve directly as serialized keys.
 */
package com.cyvilio.galnerel.data

import kotlinx.serialization.Serializable

@Serializable
internal data class RefreshTokens(val id_token: String, val refresh_token: String)
