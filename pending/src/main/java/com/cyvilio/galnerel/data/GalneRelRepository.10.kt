package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.model.PremiumMembership
import io.ktor.http.HttpMethod
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

// Billing calls: Google Play purchase verification, PayPal membership refresh and PayPal
// membership cancellation. Each one posts a request, or reads through the response cache,
// and decodes the reply as a PremiumMembership.
class GalneRelRepository(
    private val responseCache: MemoryResponseCache = MemoryResponseCache()
) {
    private companion object {
        /**
         * Lifetime of cached user data replies: 30 × 1,000 = 30,000 ms, or 30 seconds.
         */
        const val UserDataResponseCacheTtlMillis = 30L * 1_000L
    }

    /**
     * Throws if the reply body does not decode as a PremiumMembership.
     */
    suspend fun verifyPlayPurchase(token: String): PremiumMembership {
        val path = "/me/billing/google-play/verify"
        val method = HttpMethod.Post
        // The token is JSON-encoded, so any quotes in it are escaped. For example, "abc" becomes
        // {"purchaseToken":"abc"}.
        val payload = wireJson.encodeToString(mapOf("purchaseToken" to token))
        if (method == HttpMethod.Get) {
            // Reads are served through the user data cache; the loader checks that the reply decodes.
            val cached = responseCache.getOrLoad(
                cacheKey("galnerel-user", path),
                false,
                UserDataResponseCacheTtlMillis
            ) {
                apiResponse(path, method, payload, true, null).also {
                    wireJson.decodeFromString<PremiumMembership>(it)
                }
            }
            return wireJson.decodeFromString(cached)
        }
        val body = apiResponse(path, method, payload, true, null)
        // Any write may change the user's data, so cached user responses are dropped.
        if (method != HttpMethod.Get) {
            // Runs only after apiResponse returns and before decoding. A reply that fails to
            // decode still clears cached user data, but a request that throws leaves it in place.
            responseCache.invalidateUserData()
        }
        return wireJson.decodeFromString(body)
    }

    suspend fun refreshPaypalMembership(): PremiumMembership {
        val path = "/me/billing/paypal/refresh"
        val method = HttpMethod.Post
        // This endpoint takes no fields, so the body is an empty JSON object.
        val payload = "{}"
        if (method == HttpMethod.Get) {
            val cached = responseCache.getOrLoad(
                cacheKey("galnerel-user", path),
                false,
                UserDataResponseCacheTtlMillis
            ) {
                apiResponse(path, method, payload, true, null).also {
                    wireJson.decodeFromString<PremiumMembership>(it)
                }
            }
            return wireJson.decodeFromString(cached)
        }
        val body = apiResponse(path, method, payload, true, null)
        if (method != HttpMethod.Get) {
            responseCache.invalidateUserData()
        }
        return wireJson.decodeFromString(body)
    }

    suspend fun cancelPaypalMembership(subscriptionId: String): PremiumMembership {
        val path = "/me/billing/paypal/cancel"
        val method = HttpMethod.Post
        // Sent as {"subscriptionId":"<id>"}, with the id escaped by the JSON encoder.
        val payload = wireJson.encodeToString(mapOf("subscriptionId" to subscriptionId))
        if (method == HttpMethod.Get) {
            val cached = responseCache.getOrLoad(
                cacheKey("galnerel-user", path),
                false,
                UserDataResponseCacheTtlMillis
            ) {
                apiResponse(path, method, payload, true, null).also {
                    wireJson.decodeFromString<PremiumMembership>(it)
                }
            }
            return wireJson.decodeFromString(cached)
        }
        val body = apiResponse(path, method, payload, true, null)
        if (method != HttpMethod.Get) {
            responseCache.invalidateUserData()
        }
        return wireJson.decodeFromString(body)
    }

}
