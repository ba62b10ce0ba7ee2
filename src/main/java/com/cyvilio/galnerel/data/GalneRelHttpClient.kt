package com.cyvilio.galnerel.data

import io.ktor.client.HttpClientConfig
import kotlinx.serialization.json.Json
import io.ktor.client.plugins.HttpTimeout

/** Installs the shared request and connect timeouts. */
fun HttpClientConfig<*>.configureGalneRelTimeouts() {
    install(HttpTimeout) {
        // The whole request may take 15 s, and connecting alone 10 s.
        requestTimeoutMillis = 15_000
        connectTimeoutMillis = 10_000
    }
}

/** The JSON of the app's wire format: unknown keys are skipped, absent nullable fields read as null. */
val wireJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}
