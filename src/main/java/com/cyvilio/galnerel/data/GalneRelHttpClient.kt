package com.cyvilio.galnerel.data

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout

/** Installs the shared request and connect timeouts. */
fun HttpClientConfig<*>.configureGalneRelTimeouts() {
    install(HttpTimeout) {
        // The whole request may take 15 s, and connecting alone 10 s.
        requestTimeoutMillis = 15_000
        connectTimeoutMillis = 10_000
    }
}
