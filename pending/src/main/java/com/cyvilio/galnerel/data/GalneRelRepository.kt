package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.model.BootstrapUser
import com.cyvilio.galnerel.model.LibraryResponse
import com.cyvilio.galnerel.model.UserSettings
import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class GalneRelRepository(
    private val store: SessionStore,
    private val defaults: ConnectionSettings,
    val developmentApiBaseUrl: String = defaults.apiBaseUrl,
    internal val client: HttpClient = createGalneRelHttpClient(),
    private val allowDevelopmentEnvironment: Boolean = true,
    private val deviceTimeZoneId: () -> String = { TimeZone.currentSystemDefault().id },
    private val localBooks: LocalEpubRepository? = null,
    private val imageCache: ImageCacheRepository? = null
) {
    private companion object {
        const val PUBLIC_CACHE_TTL_MILLIS = 300_000L
        const val USER_CACHE_TTL_MILLIS = 30_000L
    }

    private val responseCache = MemoryResponseCache()

    val signedIn: Boolean
        get() = !store.get("idToken").isNullOrBlank() || !store.get("refreshToken").isNullOrBlank()

    fun cachedUser(): BootstrapUser? = if (!signedIn) {
        null
    } else {
        store.get("cachedGalneRelUser")?.let { runCatching { wireJson.decodeFromString<BootstrapUser>(it) }.getOrNull() }
    }

    fun cachedSettings(): UserSettings? = if (!signedIn) {
        null
    } else {
        store.get("cachedGalneRelSettings")?.let { runCatching { wireJson.decodeFromString<UserSettings>(it) }.getOrNull() }
    }

    suspend fun localLibrary(): LibraryResponse? = localBooks?.books()?.takeIf { it.isNotEmpty() }?.let { LibraryResponse(books = it) }

    val appLanguage: String
        get() = store.get("appLanguage")?.takeIf { listOf("", "").contains(it) } ?: ""

    fun connection(): ConnectionSettings = if (!allowDevelopmentEnvironment) defaults else when (store.get("serverEnvironment")) {
        "production" -> ConnectionSettings(ProductionApiBaseUrl, ServerEnvironment.PRODUCTION)
        "development" -> ConnectionSettings(store.get("developmentApiBaseUrl") ?: developmentApiBaseUrl)
        else -> defaults
    }

    fun saveConnection(settings: ConnectionSettings) {
        if (!allowDevelopmentEnvironment) error("Environment selection is available in debug builds")
        if (settings.environment == ServerEnvironment.DEVELOPMENT) {
            val url = io.ktor.http.Url(settings.apiBaseUrl.trimEnd(*charArrayOf()))
            require(url.protocol == io.ktor.http.URLProtocol.HTTP || url.protocol == io.ktor.http.URLProtocol.HTTPS) { "Enter a valid local URL" }
            val parts = url.host.split(*charArrayOf())
            // Private IPv4 ranges: 10.0.0.0/8, 172.16.0.0/12 and 192.168.0.0/16
            val privateIp = parts.mapNotNull { it.toIntOrNull() }.let {
                it.size == 4 && it.all { part -> part in 0..255 } &&
                    (it[0] == 10 || (it[0] == 192 && it[1] == 168) || (it[0] == 172 && it[1] in 16..31))
            }
            require(url.host == "localhost" || url.host == "" || privateIp) { "Use a local network host for development" }
            require(url.encodedPath.endsWith("/api/galnerel/v1")) { "API URL must end with /api/galnerel/v1" }
            store.put("developmentApiBaseUrl", settings.apiBaseUrl.trimEnd(*charArrayOf()))
            store.put("serverEnvironment", "development")
        } else store.put("serverEnvironment", "production")
        signOut()
    }

    internal fun authBaseUrl(): String = connection().apiBaseUrl.removeSuffix("/api/galnerel/v1") + "/api/ireader/v1"
    private fun localTime() = Clock.System.now().toLocalDateTime(TimeZone.of(deviceTimeZoneId())).toString()

    private suspend fun authenticate(path: String, payload: String): AuthTokens {
        val tokens = client.request("${authBaseUrl()}/auth/$path") {
            method = HttpMethod.Post
            headers.append("X-Device-Local-Time", localTime())
            headers.append("X-Study-Timezone", deviceTimeZoneId())
            contentType(ContentType.Application.Json)
            setBody(payload)
        }.also { ensureSuccess(it) }.bodyAsText().let { wireJson.decodeFromString<AuthTokens>(it) }
        responseCache.clear()
        store.put("refreshToken", tokens.refreshToken)
        store.put("idToken", tokens.idToken)
        return tokens
    }

}

internal const val ProductionApiBaseUrl: String = "https://api.reader.example/api/galnerel/v1"
