/*
 * Exception that carries a numeric status alongside its message.
 */
package com.cyvilio.galnerel.data

class ApiFailure(
    val status: Int,
    message: String,
) : Exception(message)
