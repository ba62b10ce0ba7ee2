package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.model.BootstrapUser
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.datetime.TimeZone
import kotlinx.serialization.encodeToString

class GalneRelRepository {
    /**
     * Read on every call, so a change to the device time zone reaches the next request.
     */
    private val deviceTimeZoneId: () -> String = {
        TimeZone.currentSystemDefault().id
    }
    internal val client = HttpClient {
        // Non-2xx responses do not throw here, so every call must check its own status, as
        // ensureSuccess does below.
        expectSuccess = false

        install(ContentNegotiation) {
            json(wireJson)
        }
    }

    private companion object

    suspend fun signIn(email: String, password: String): BootstrapUser {
        // Failure throws IllegalArgumentException with the validator's message. The fallback text
        // covers a null from the second call.
        require(emailValidationError(email) == null) {
            emailValidationError(email) ?: "Invalid email"
        }
        require(password.isNotEmpty()) { "Enter your password." }

        try {
            authenticate(
                "sign-in",
                wireJson.encodeToString(PasswordRequest(email = email.trim(), password = password))
            )
            return bootstrap()
        } catch (error: Exception) {
            // A 401 from either the auth call or bootstrap triggers signOut before the same error
            // is rethrown. Other failures propagate without it.
            if (error is ApiFailure && error.status == 401) {
                signOut()
            }
            throw error
        }
    }

    suspend fun signUp(
        name: String,
        email: String,
        password: String,
        confirmPassword: String
    ): BootstrapUser {
        val errors = signUpValidationErrors(name, email, password, confirmPassword)
        // Only the first validation message is reported.
        require(errors.isEmpty()) { errors.values.first() }

        try {
            authenticate(
                "sign-up",
                wireJson.encodeToString(
                    SignUpRequest(
                        name = name.trim(),
                        email = email.trim(),
                        password = password,
                        confirmPassword = confirmPassword
                    )
                )
            )
            return bootstrap()
        } catch (error: Exception) {
            if (error is ApiFailure && error.status == 401) {
                signOut()
            }
            throw error
        }
    }

    suspend fun resetPassword(email: String) {
        require(emailValidationError(email) == null) {
            emailValidationError(email) ?: "Invalid email"
        }
        val response = client.post("${authBaseUrl()}/auth/password-reset") {
            headers {
                append("X-Device-Local-Time", localTime())
                append("X-Study-Timezone", deviceTimeZoneId())
            }
            contentType(ContentType.Application.Json)
            // The body is encoded to a JSON string before it is sent.
            setBody(wireJson.encodeToString(mapOf("email" to email.trim())))
        }
        // Required because the client does not reject error statuses.
        ensureSuccess(response)
    }

}
