package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.model.LibraryResponse
import com.cyvilio.galnerel.model.MembershipPoints
import com.cyvilio.galnerel.model.PremiumMembership
import io.ktor.http.HttpMethod
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject

class GalneRelRepository(
    private val responseCache: MemoryResponseCache
) {
    suspend fun redeemBook(id: String): LibraryResponse {
        val method = HttpMethod.Post
        val body = wireJson.encodeToString(
            MapSerializer(String.serializer(), String.serializer()),
            mapOf("publicationId" to id)
        )
        val raw = apiResponse("/me/library/redeem", method, body, true, null)
        // A write changes the user's data, so cached user responses are stale now
        responseCache.invalidateUserData()
        // Parsing throws if the redeem reply isn't a JSON object, and the decoded value is
        // discarded. The cache is already cleared by then, so even a failed parse leaves stale
        // entries gone.
        wireJson.decodeFromString(JsonObject.serializer(), raw)
        // The library is loaded after invalidation, so any cached copy from before the redemption
        // is not reused.
        return library()
    }

    suspend fun membershipPoints(): MembershipPoints {
        val method = HttpMethod.Get
        val raw = responseCache.getOrLoad(cacheKey("galnerel-user", "/me/points"), false, 30000L) {
            val response = apiResponse("/me/points", method, null, true, null)
            // Only well-formed responses make it into the cache
            wireJson.decodeFromString(MembershipPoints.serializer(), response)
            response
        }
        // The cache holds the raw string, so cache hits and fresh loads are both decoded here.
        return wireJson.decodeFromString(MembershipPoints.serializer(), raw)
    }

    suspend fun premiumMembership(): PremiumMembership {
        val method = HttpMethod.Get
        val raw = responseCache.getOrLoad(cacheKey("galnerel-user", "/me/billing"), false, 30000L) {
            val response = apiResponse("/me/billing", method, null, true, null)
            // Only well-formed responses make it into the cache
            wireJson.decodeFromString(PremiumMembership.serializer(), response)
            response
        }
        return wireJson.decodeFromString(PremiumMembership.serializer(), raw)
    }

}
