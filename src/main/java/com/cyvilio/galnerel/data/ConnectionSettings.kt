/*
 * Base URL and server environment, which defaults to DEVELOPMENT.
 */
package com.cyvilio.galnerel.data

data class ConnectionSettings(
    val apiBaseUrl: String,
    val environment: ServerEnvironment = ServerEnvironment.DEVELOPMENT,
)
