/*
 * Holds sign-up form fields, and their property names become the JSON keys.
 */
package com.cyvilio.galnerel.data

import kotlinx.serialization.Serializable

@Serializable
internal data class SignUpRequest(val name: String, val email: String, val password: String, val confirmPassword: String)
