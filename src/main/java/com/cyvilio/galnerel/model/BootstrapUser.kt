/*
 * Serializable user with a required id and optional email and display name.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

/**
 * Only id must be present; an absent email or displayName decodes as null.
 */
@Serializable
data class BootstrapUser(
    val id: String,
    val email: String? = null,
    val displayName: String? = null,
)
