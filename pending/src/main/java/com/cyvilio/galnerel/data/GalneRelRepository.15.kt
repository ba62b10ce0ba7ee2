package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.model.SettingsPatch
import com.cyvilio.galnerel.model.UserSettings
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject

class GalneRelRepository(
    private val store: SessionStore,
    private val deviceTimeZoneId: () -> String,
    private val responseCache: MemoryResponseCache,
) {
    suspend fun settings(): UserSettings {
        // GET requests are served from the short-lived user data cache.
        val responseText = responseCache.getOrLoad(
            cacheKey(galneRelUserDataScopeKey, "/me/vocabulary/settings"),
            false,
            shortResponseCacheTtlMillis,
        ) {
            apiResponse("/me/vocabulary/settings", HttpMethod.Get, null, true, null).also {
                // Parse before caching so a malformed body is never stored.
                wireJson.decodeFromString(UserSettings.serializer(), it)
            }
        }
        // The cache returns text, so the body is parsed again on every call, hit or miss.
        val settings = wireJson.decodeFromString(UserSettings.serializer(), responseText)
        rememberAppLanguage(settings)
        // Each successful read or save rewrites the stored settings copy.
        store.put(settingsCacheKey, wireJson.encodeToString(UserSettings.serializer(), settings))
        return settings
    }

    suspend fun saveSettings(patch: SettingsPatch): UserSettings {
        // The patch's own timeZoneId is always replaced with the device zone.
        val responseText = apiResponse(
            "/me/vocabulary/settings",
            HttpMethod.Patch,
            wireJson.encodeToString(SettingsPatch.serializer(), patch.copy(timeZoneId = deviceTimeZoneId())),
            true,
            null,
        )
        // Writes make any cached user data stale.
        responseCache.invalidateUserData()
        val settings = wireJson.decodeFromString(UserSettings.serializer(), responseText)
        rememberAppLanguage(settings)
        store.put(settingsCacheKey, wireJson.encodeToString(UserSettings.serializer(), settings))
        return settings
    }

    suspend fun deleteMyData() {
        val responseText = apiResponse("/me/vocabulary", HttpMethod.Delete, null, true, null)
        responseCache.invalidateUserData()
        // The body must parse as a JSON object; otherwise this throws after the cache is cleared
        // but before signOut, so the session stays.
        wireJson.decodeFromString(JsonObject.serializer(), responseText)
        signOut()
    }

    private companion object {
        private const val galneRelUserDataScopeKey = "galnerel-user"
        /**
         * 30_000 ms keeps a cached response for 30 seconds.
         */
        private const val shortResponseCacheTtlMillis = 30_000L
        private const val settingsCacheKey = "cachedGalneRelSettings"
    }
}
