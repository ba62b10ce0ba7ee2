/*
 * Serializable body carrying a single refresh token, encoded under the key refreshToken.
 */
package com.cyvilio.galnerel.data

import kotlinx.serialization.Serializable

@Serializable
internal data class RefreshRequest(val refreshToken: String)
