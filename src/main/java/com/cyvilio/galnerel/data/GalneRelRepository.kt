/*
 * Acts as the client-side gateway to a vocabulary API and a reader API, reached through one Ktor
 * client, for a user whose id token, refresh token and cached user and settings JSON live in the
 * SessionStore. Most data requests go through apiResponse (vocabulary base URL) or readerResponse
 * (reader base URL from authBaseUrl). Both attach the bearer token, retry once after refreshToken
 * on a 401, and turn any non-2xx reply into ApiFailure through ensureSuccess. Sign-in, sign-up,
 * password reset, token refresh, account deletion and asset download build their requests
 * directly. GET results are held in MemoryResponseCache under keys from cacheKey, and write calls
 * drop cached user data so the next read goes to the server. Ids starting with "local:" are served
 * by LocalEpubRepository instead of the network.
 */
package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.model.AttemptRequest
import com.cyvilio.galnerel.model.AttemptResult
import com.cyvilio.galnerel.model.BookChapter
import com.cyvilio.galnerel.model.BookManifest
import com.cyvilio.galnerel.model.BookProgress
import com.cyvilio.galnerel.model.BootstrapUser
import com.cyvilio.galnerel.model.CatalogResponse
import com.cyvilio.galnerel.model.ExerciseResponse
import com.cyvilio.galnerel.model.HistoryResponse
import com.cyvilio.galnerel.model.LibraryBook
import com.cyvilio.galnerel.model.LibraryResponse
import com.cyvilio.galnerel.model.MembershipPoints
import com.cyvilio.galnerel.model.PaypalCheckout
import com.cyvilio.galnerel.model.PremiumMembership
import com.cyvilio.galnerel.model.ReviewQueue
import com.cyvilio.galnerel.model.ReviewRequest
import com.cyvilio.galnerel.model.ReviewResult
import com.cyvilio.galnerel.model.SettingsPatch
import com.cyvilio.galnerel.model.StoryDetail
import com.cyvilio.galnerel.model.TodayResponse
import com.cyvilio.galnerel.model.UserSettings
import com.cyvilio.galnerel.model.WordDetails
import com.cyvilio.galnerel.model.WordOfDayResponse
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.timeout
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * defaults is what connection() returns when environment selection is off or nothing valid is
 * stored. deviceTimeZoneId feeds both the time-zone headers and every cacheKey, so a zone change
 * makes earlier cache entries unreachable. localBooks and imageCache may be null; local book ids
 * and cover caching then behave differently, as each method below shows.
 */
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
        /**
         * 300_000 ms is five minutes, used for unauthenticated responses such as the catalog,
         * public stories and covers.
         */
        const val PUBLIC_CACHE_TTL_MILLIS = 300_000L
        /**
         * 30_000 ms is thirty seconds, the lifetime of most per-user responses in the memory
         * cache.
         */
        const val USER_CACHE_TTL_MILLIS = 30_000L
        /**
         * Two minutes, passed by wordDetails to send, which applies it as both request and socket
         * timeout.
         */
        const val AssetRequestTimeoutMillis = 120_000L
        /**
         * 30 * 1_000 equals USER_CACHE_TTL_MILLIS; the billing helpers pass this constant instead.
         */
        const val UserDataResponseCacheTtlMillis = 30L * 1_000L
        /**
         * 5 * 60 * 1_000 = 300_000 ms, the same span as the public TTL, used for downloaded book
         * assets.
         */
        private const val ASSET_CACHE_TTL_MS = 5 * 60 * 1_000L
        /**
         * Thirty seconds for cached reading progress in bookProgress.
         */
        private const val PROGRESS_CACHE_TTL_MS = 30 * 1_000L
        /**
         * Holds the same text as the literal user scope used elsewhere, so settings share the user
         * namespace of cacheKey.
         */
        private const val galneRelUserDataScopeKey = "galnerel-user"
        /**
         * The same store key that cachedSettings reads and signOut clears.
         */
        private const val settingsCacheKey = "cachedGalneRelSettings"
    }

    // In memory and per instance. authenticate and signOut clear it fully; writes call
    // invalidateUserData.
    private val responseCache = MemoryResponseCache()

    // Either token is enough, so a session holding only a refresh token counts as signed in; the
    // first authorized call then fetches a new id token through refreshToken.
    val signedIn: Boolean
        get() = !store.get("idToken").isNullOrBlank() || !store.get("refreshToken").isNullOrBlank()

    // Returns null while signed out even if old JSON is still stored. A stored value that fails to
    // decode also yields null instead of throwing. bootstrap writes this entry.
    fun cachedUser(): BootstrapUser? = if (!signedIn) {
        null
    } else {
        store.get("cachedGalneRelUser")?.let { runCatching { wireJson.decodeFromString<BootstrapUser>(it) }.getOrNull() }
    }

    // Same pattern as cachedUser; settings() and saveSettings() write this entry.
    fun cachedSettings(): UserSettings? = if (!signedIn) {
        null
    } else {
        store.get("cachedGalneRelSettings")?.let { runCatching { wireJson.decodeFromString<UserSettings>(it) }.getOrNull() }
    }

    // Null covers both a missing local repository and an empty one, so callers cannot tell the two
    // apart.
    suspend fun localLibrary(): LibraryResponse? = localBooks?.books()?.takeIf { it.isNotEmpty() }?.let { LibraryResponse(books = it) }

    val appLanguage: String
        get() = store.get("appLanguage")?.takeIf { listOf("", "").contains(it) } ?: ""

    // With development selection disabled, the stored environment is ignored. "production" pins
    // the production constant, and "development" prefers the stored URL over the constructor's
    // developmentApiBaseUrl. Any other value, including none, gives defaults.
    fun connection(): ConnectionSettings = if (!allowDevelopmentEnvironment) defaults else when (store.get("serverEnvironment")) {
        "production" -> ConnectionSettings(ProductionApiBaseUrl, ServerEnvironment.PRODUCTION)
        "development" -> ConnectionSettings(store.get("developmentApiBaseUrl") ?: developmentApiBaseUrl)
        else -> defaults
    }

    // error() throws IllegalStateException when selection is disabled. A development choice is
    // validated and stored; any other environment stores "production". Every successful save ends
    // in signOut, so tokens issued by the previous server are not sent to the new one.
    fun saveConnection(settings: ConnectionSettings) {
        if (!allowDevelopmentEnvironment) error("Environment selection is available in debug builds")
        if (settings.environment == ServerEnvironment.DEVELOPMENT) {
            val url = io.ktor.http.Url(settings.apiBaseUrl.trimEnd(*charArrayOf()))
            // Each failed require throws IllegalArgumentException carrying the shown message,
            // before anything is stored.
            require(url.protocol == io.ktor.http.URLProtocol.HTTP || url.protocol == io.ktor.http.URLProtocol.HTTPS) { "Enter a valid local URL" }
            val parts = url.host.split(*charArrayOf())
            // Private IPv4 ranges: 10.0.0.0/8, 172.16.0.0/12 and 192.168.0.0/16
            val privateIp = parts.mapNotNull { it.toIntOrNull() }.let {
                // The parsed numbers must be exactly four values in 0..255 whose leading octets
                // fall in one of the listed ranges. For example, 192,168,1,20 passes, while
                // 172,32,0,1 fails because 32 is outside 16..31.
                it.size == 4 && it.all { part -> part in 0..255 } &&
                    (it[0] == 10 || (it[0] == 192 && it[1] == 168) || (it[0] == 172 && it[1] in 16..31))
            }
            require(url.host == "localhost" || url.host == "" || privateIp) { "Use a local network host for development" }
            // authBaseUrl derives the reader API by removing exactly this suffix, so a URL without
            // it would point reader calls at the wrong path.
            require(url.encodedPath.endsWith("/api/galnerel/v1")) { "API URL must end with /api/galnerel/v1" }
            store.put("developmentApiBaseUrl", settings.apiBaseUrl.trimEnd(*charArrayOf()))
            store.put("serverEnvironment", "development")
        } else store.put("serverEnvironment", "production")
        signOut()
    }

    // A base ending in /api/galnerel/v1 has that suffix swapped for /api/ireader/v1. If the suffix
    // is absent, removeSuffix leaves the base unchanged and the reader path is simply appended.
    internal fun authBaseUrl(): String = connection().apiBaseUrl.removeSuffix("/api/galnerel/v1") + "/api/ireader/v1"
    // Produces an ISO-style local date-time in the device zone. cacheKey keeps only the part
    // before 'T', so cache keys change at local midnight.
    private fun localTime() = Clock.System.now().toLocalDateTime(TimeZone.of(deviceTimeZoneId())).toString()

    // Posts the credentials JSON to the reader auth server without a bearer token. ensureSuccess
    // throws before decoding on a non-2xx reply, which leaves the old tokens in place. Only a
    // decoded reply clears the response cache and replaces both stored tokens.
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

    // Validation runs before any request, and the require message calls emailValidationError a
    // second time to get the text. A 401 from either authenticate or bootstrap wipes the session.
    // Any other failure is rethrown as is, so tokens stored by a successful authenticate survive a
    // later bootstrap error.
    suspend fun signIn(email: String, password: String): BootstrapUser {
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
            if (error is ApiFailure && error.status == 401) {
                signOut()
            }
            throw error
        }
    }

    // Only the first validation message is reported, taken from the map's first value. Name and
    // email are trimmed, but both passwords are sent exactly as typed.
    suspend fun signUp(
        name: String,
        email: String,
        password: String,
        confirmPassword: String
    ): BootstrapUser {
        val errors = signUpValidationErrors(name, email, password, confirmPassword)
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

    // Unauthenticated, and leaves the tokens and the response cache untouched. A failure surfaces
    // as ApiFailure from ensureSuccess.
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
        ensureSuccess(response)
    }


    // Signs in again with the given credentials, checks the user on the auth server,
    // deletes the vocabulary and then the account, and finally clears the local session.
    suspend fun deleteAccount(email: String, password: String) {
        // This check precedes any network call. Unlike signIn, the email is neither validated nor
        // trimmed here.
        if (password.isBlank()) throw IllegalArgumentException("Enter your current password.")
        // authenticate stores fresh tokens and clears the cache, so the store.get("idToken") reads
        // below pick up the token just issued.
        authenticate("sign-in", wireJson.encodeToString(PasswordRequest.serializer(), PasswordRequest(email, password)))
        bootstrap()
        val meResponse = client.request(authBaseUrl() + "/me") {
            this.method = HttpMethod.Get
            headers.append("X-Device-Local-Time", localTime())
            headers.append("X-Study-Timezone", deviceTimeZoneId())
            headers.append("Authorization", "Bearer ${store.get("idToken")}")
        }
        // Any status other than 401 must be a success, or ensureSuccess throws and nothing is
        // deleted.
        if (meResponse.status.value != 401) {
            ensureSuccess(meResponse)
        } else {
            // An unauthorized /me is followed by a bootstrap request on the auth server.
            val bootstrapResponse = client.request(authBaseUrl() + "/auth/bootstrap") {
                this.method = HttpMethod.Post
                headers.append("X-Device-Local-Time", localTime())
                headers.append("X-Study-Timezone", deviceTimeZoneId())
                headers.append("Authorization", "Bearer ${store.get("idToken")}")
            }
            ensureSuccess(bootstrapResponse)
        }
        val vocabularyMethod = HttpMethod.Delete
        val vocabularyResponse = if (vocabularyMethod == HttpMethod.Get) {
            responseCache.getOrLoad(cacheKey("galnerel-user", "/me/vocabulary"), false, USER_CACHE_TTL_MILLIS) {
                val response = apiResponse("/me/vocabulary", vocabularyMethod, null, true, null)
                wireJson.decodeFromString<JsonObject>(response)
                response
            }
        } else {
            // The vocabulary is deleted through apiResponse on the vocabulary server, with its own
            // 401 refresh and retry, and cached user data is dropped.
            apiResponse("/me/vocabulary", vocabularyMethod, null, true, null).also {
                if (vocabularyMethod != HttpMethod.Get) responseCache.invalidateUserData()
            }
        }
        // A reply that is not a JSON object throws here, so account deletion is not attempted.
        wireJson.decodeFromString<JsonObject>(vocabularyResponse)
        // Account deletion goes to the reader auth server with the current id token.
        val deleteResponse = client.request(authBaseUrl() + "/me") {
            this.method = HttpMethod.Delete
            headers.append("X-Device-Local-Time", localTime())
            headers.append("X-Study-Timezone", deviceTimeZoneId())
            headers.append("Authorization", "Bearer ${store.get("idToken")}")
        }
        ensureSuccess(deleteResponse)
        // Reached only after every earlier step succeeded; any failure above leaves the session
        // signed in.
        signOut()
    }

    // Removes the four session keys and all cached responses. serverEnvironment,
    // developmentApiBaseUrl and appLanguage stay stored.
    fun signOut() {
        responseCache.clear()
        store.put("refreshToken", null)
        store.put("idToken", null)
        store.put("cachedGalneRelUser", null)
        store.put("cachedGalneRelSettings", null)
    }

    // Authorized POST to the vocabulary bootstrap endpoint. The user JSON is re-encoded and stored
    // for cachedUser; if decoding fails, the cache is already invalidated but the stored user
    // stays as it was.
    suspend fun bootstrap(): BootstrapUser {
        val raw = apiResponse("/auth/bootstrap", HttpMethod.Post, null, true, null)
        // A non-GET request may change user data, so cached user responses are dropped.
        responseCache.invalidateUserData()
        val user = wireJson.decodeFromString<BootstrapUser>(raw)
        store.put(
            "cachedGalneRelUser",
            wireJson.encodeToString(user)
        )
        return user
    }

    // Example: level "A1" with no cursor gives /vocabulary/units?level=A1, and neither argument
    // gives no '?'. The request is unauthenticated and cached for five minutes in the public
    // scope, keyed by the exact path, so each cursor page is cached separately.
    suspend fun catalog(level: String? = null, cursor: String? = null): CatalogResponse {
        val query = listOfNotNull(
            level?.let { "level=${it.encodeURLParameter()}" },
            cursor?.let { "cursor=${it.encodeURLParameter()}" },
        ).joinToString("&")
        val path = "/vocabulary/units${if (query.isEmpty()) "" else "?$query"}"
        val raw = responseCache.getOrLoad(cacheKey("galnerel-public", path), true, PUBLIC_CACHE_TTL_MILLIS) {
            // Decode inside the loader so a malformed body fails the load.
            apiResponse(path, HttpMethod.Get, null, false, null)
                .also { wireJson.decodeFromString<CatalogResponse>(it) }
        }
        return wireJson.decodeFromString(raw)
    }

    // Cached for thirty seconds; nextStory, submitAttempt and the other writes invalidate it so
    // the next call refetches.
    suspend fun today(): TodayResponse {
        val raw = responseCache.getOrLoad(cacheKey("galnerel-user", "/me/vocabulary/today"), false, USER_CACHE_TTL_MILLIS) {
            // Decode inside the loader so a malformed body fails the load.
            apiResponse("/me/vocabulary/today", HttpMethod.Get, null, true, null)
                .also { wireJson.decodeFromString<TodayResponse>(it) }
        }
        return wireJson.decodeFromString(raw)
    }


    // Unauthenticated and uncached, so each call reaches the server.
    suspend fun wordOfDay(): WordOfDayResponse {
        val method = HttpMethod.Get
        val responseText =
            apiResponse("/vocabulary/word-of-day", method, null, authorized = false, requestTimeoutMillis = null)
        if (method != HttpMethod.Get) responseCache.invalidateUserData()
        return wireJson.decodeFromString(WordOfDayResponse.serializer(), responseText)
    }

    suspend fun nextStory(revisionId: String): TodayResponse {
        val method = HttpMethod.Post
        val path = "/me/vocabulary/today/next"
        val json = wireJson.encodeToString(mapOf("revisionId" to revisionId))
        val responseText =
            if (method == HttpMethod.Get) {
                responseCache.getOrLoad(
                    key = cacheKey("galnerel-user", path),
                    isPublic = false,
                    ttlMillis = USER_CACHE_TTL_MILLIS,
                ) {
                    // The reply is decoded once so that only parseable replies are cached.
                    apiResponse(path, method, json, authorized = true, requestTimeoutMillis = null)
                        .also { wireJson.decodeFromString(TodayResponse.serializer(), it) }
                }
            } else {
                // This authorized POST is the path taken; invalidateUserData right after it makes
                // the next today() call go to the server.
                apiResponse(path, method, json, authorized = true, requestTimeoutMillis = null)
            }
        if (method != HttpMethod.Get) responseCache.invalidateUserData()
        return wireJson.decodeFromString(TodayResponse.serializer(), responseText)
    }

    // Without revisionId, the unit is fetched unauthenticated and cached five minutes in the
    // public scope. With revisionId, it uses the revision path with the user's token and the
    // thirty-second user scope. Example: id "u1" and revisionId "r2" give
    // /vocabulary/units/u1/revisions/r2.
    suspend fun story(
        id: String,
        revisionId: String? = null,
    ): StoryDetail {
        val path =
            revisionId?.let {
                "/vocabulary/units/$id/revisions/$it"
            } ?: "/vocabulary/units/$id"
        val authorized = revisionId != null
        val method = HttpMethod.Get
        val responseText =
            if (method == HttpMethod.Get) {
                responseCache.getOrLoad(
                    key = cacheKey(if (authorized) "galnerel-user" else "galnerel-public", path),
                    isPublic = !authorized,
                    ttlMillis = if (authorized) USER_CACHE_TTL_MILLIS else PUBLIC_CACHE_TTL_MILLIS,
                ) {
                    // The reply is decoded once so that only parseable replies are cached.
                    apiResponse(path, method, null, authorized, null)
                        .also { wireJson.decodeFromString(StoryDetail.serializer(), it) }
                }
            } else {
                apiResponse(path, method, null, authorized, null)
            }
        if (method != HttpMethod.Get) responseCache.invalidateUserData()
        return wireJson.decodeFromString(StoryDetail.serializer(), responseText)
    }

    // Both query values are URL-encoded, but senseId is inserted into the path as given. The
    // two-minute timeout applies to each load, and the result is cached per sense, revision and
    // language for thirty seconds.
    suspend fun wordDetails(senseId: String, senseRevisionId: String, translationLanguage: String): WordDetails {
        val path = "/vocabulary/senses/$senseId/details?senseRevisionId=${senseRevisionId.encodeURLParameter()}&translationLanguage=${translationLanguage.encodeURLParameter()}"
        val method = HttpMethod.Get
        val requestTimeoutMillis: Long? = AssetRequestTimeoutMillis
        if (method == HttpMethod.Get) {
            val body = responseCache.getOrLoad(cacheKey("galnerel-user", path), false, USER_CACHE_TTL_MILLIS) {
                // Decoded once here so that only a parsable body ends up in the cache.
                apiResponse(path, method, null, true, requestTimeoutMillis).also {
                    wireJson.decodeFromString(WordDetails.serializer(), it)
                }
            }
            return wireJson.decodeFromString(WordDetails.serializer(), body)
        }
        val body = apiResponse(path, method, null, true, requestTimeoutMillis)
        if (method != HttpMethod.Get) {
            responseCache.invalidateUserData()
        }
        return wireJson.decodeFromString(WordDetails.serializer(), body)
    }

    suspend fun exercise(id: String, revisionId: String): ExerciseResponse {
        // revisionId is URL-encoded in the query, while id goes into the path as given.
        val path = "/vocabulary/units/$id/exercise?revisionId=${revisionId.encodeURLParameter()}"
        val method = HttpMethod.Get
        // Exercises are always fetched fresh, bypassing the response cache.
        val body = apiResponse(path, method, null, true, null)
        if (method != HttpMethod.Get) {
            responseCache.invalidateUserData()
        }
        return wireJson.decodeFromString(ExerciseResponse.serializer(), body)
    }

    suspend fun submitAttempt(exerciseId: String, request: AttemptRequest): AttemptResult {
        val path = "/vocabulary/exercises/$exerciseId/attempts"
        val method = HttpMethod.Post
        val payload = wireJson.encodeToString(AttemptRequest.serializer(), request)
        if (method == HttpMethod.Get) {
            val body = responseCache.getOrLoad(cacheKey("galnerel-user", path), false, USER_CACHE_TTL_MILLIS) {
                apiResponse(path, method, payload, true, null).also {
                    wireJson.decodeFromString(AttemptResult.serializer(), it)
                }
            }
            return wireJson.decodeFromString(AttemptResult.serializer(), body)
        }
        // The authorized POST is the path taken. Invalidation follows so that today, history and
        // reviews reflect the new attempt.
        val body = apiResponse(path, method, payload, true, null)
        // A write may change user data, so cached user responses are dropped.
        if (method != HttpMethod.Get) {
            responseCache.invalidateUserData()
        }
        return wireJson.decodeFromString(AttemptResult.serializer(), body)
    }


    // The default limit of 20 is left out of the URL. Examples: (null, 20) gives "", ("c1", 20)
    // gives "?cursor=c1", (null, 50) gives "?limit=50" and ("c1", 50) gives "?cursor=c1&limit=50".
    // An omitted limit and a limit of 20 therefore share one cache key.
    suspend fun history(cursor: String?, limit: Int): HistoryResponse {
        val query = buildString {
            if (cursor != null || limit != 20) append('?')
            if (cursor != null) append("cursor=").append(cursor.encodeURLParameter())
            if (limit != 20) {
                if (cursor != null) append('&')
                append("limit=").append(limit)
            }
        }
        val path = "/me/vocabulary/history$query"
        val raw = responseCache.getOrLoad(
            cacheKey("galnerel-user", path),
            false,
            USER_CACHE_TTL_MILLIS,
        ) {
            // Decode inside the loader so the body is checked before it is cached.
            apiResponse(path, HttpMethod.Get, null, true, null).also {
                wireJson.decodeFromString(HistoryResponse.serializer(), it)
            }
        }
        return wireJson.decodeFromString(HistoryResponse.serializer(), raw)
    }

    suspend fun reviews(): ReviewQueue {
        // Fixed at 20 items, so every call shares one cache entry.
        val path = "/me/vocabulary/reviews?limit=20"
        val raw = responseCache.getOrLoad(
            cacheKey("galnerel-user", path),
            false,
            USER_CACHE_TTL_MILLIS,
        ) {
            // Decode inside the loader so the body is checked before it is cached.
            apiResponse(path, HttpMethod.Get, null, true, null).also {
                wireJson.decodeFromString(ReviewQueue.serializer(), it)
            }
        }
        return wireJson.decodeFromString(ReviewQueue.serializer(), raw)
    }

    // Posts to the reader bootstrap endpoint and only checks that the reply is a JSON object,
    // returning nothing.
    suspend fun prepareReaderAccount() {
        val raw = readerResponse("/auth/bootstrap", HttpMethod.Post, null)
        // A non-GET call may change user data, so cached user responses are dropped.
        responseCache.invalidateUserData()
        wireJson.decodeFromString(JsonObject.serializer(), raw)
    }



    // Reads the user's library with a cached request, retries once after setting up the
    // reader account, and falls back to the local books when the request fails.
    suspend fun library(): LibraryResponse {
        // Local books are read before the network call so they remain available as a fallback if
        // it fails.
        val localLibraryBooks = localBooks?.books().orEmpty()
        val response = try {
            try {
                val body = responseCache.getOrLoad(cacheKey("galnerel-user", "/me/library"), false, USER_CACHE_TTL_MILLIS) {
                    apiResponse(
                        "/me/library",
                        HttpMethod.Get,
                        null,
                        true,
                        null,
                    ).also { wireJson.decodeFromString(LibraryResponse.serializer(), it) }
                }
                wireJson.decodeFromString(LibraryResponse.serializer(), body)
            } catch (error: ApiFailure) {
                // Matches both the 409 status and the exact server message text produced by
                // ensureSuccess. After the account is set up, the load is retried once, and a
                // second failure goes to the outer catch.
                if (error.status == 409 && error.message == "Set up your iReader account first") {
                    prepareReaderAccount()
                    val body = responseCache.getOrLoad(cacheKey("galnerel-user", "/me/library"), false, USER_CACHE_TTL_MILLIS) {
                        apiResponse(
                            "/me/library",
                            HttpMethod.Get,
                            null,
                            true,
                            null,
                        ).also { wireJson.decodeFromString(LibraryResponse.serializer(), it) }
                    }
                    wireJson.decodeFromString(LibraryResponse.serializer(), body)
                } else {
                    throw error
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Any other failure is rethrown when there are no local books; otherwise only the
            // local books are returned.
            if (localLibraryBooks.isEmpty()) {
                throw error
            }
            return LibraryResponse(books = localLibraryBooks)
        }
        // Each server book gets a cover URL on the reader API built from its URL-encoded id. Local
        // books are appended unchanged after the server books.
        return response.copy(
            books = response.books
                .map { book -> book.copy(coverUrl = "${authBaseUrl()}/publications/${book.id.encodeURLParameter()}/cover") }
                + localLibraryBooks,
        )
    }

    suspend fun importLocalEpub(fileName: String, bytes: ByteArray): LibraryBook {
        // Without a local repository this throws IllegalArgumentException before any import work.
        val importer = localBooks
            ?: throw IllegalArgumentException("Local EPUB storage is unavailable.")
        return importer.import(fileName, bytes)
    }
    // The redeem POST invalidates user data, so the closing library() call reloads from the server
    // and includes the redeemed book.
    suspend fun redeemBook(id: String): LibraryResponse {
        val method = HttpMethod.Post
        val body = wireJson.encodeToString(
            MapSerializer(String.serializer(), String.serializer()),
            mapOf("publicationId" to id)
        )
        val raw = apiResponse("/me/library/redeem", method, body, true, null)
        // A write changes the user's data, so cached user responses are stale now
        responseCache.invalidateUserData()
        wireJson.decodeFromString(JsonObject.serializer(), raw)
        return library()
    }

    // Cached for thirty seconds; the loader decodes once so only a parseable body reaches the
    // cache.
    suspend fun membershipPoints(): MembershipPoints {
        val method = HttpMethod.Get
        val raw = responseCache.getOrLoad(cacheKey("galnerel-user", "/me/points"), false, USER_CACHE_TTL_MILLIS) {
            val response = apiResponse("/me/points", method, null, true, null)
            // Only well-formed responses make it into the cache
            wireJson.decodeFromString(MembershipPoints.serializer(), response)
            response
        }
        return wireJson.decodeFromString(MembershipPoints.serializer(), raw)
    }

    suspend fun premiumMembership(): PremiumMembership {
        val method = HttpMethod.Get
        // The literal 30000L matches USER_CACHE_TTL_MILLIS, so billing state also expires after
        // thirty seconds.
        val raw = responseCache.getOrLoad(cacheKey("galnerel-user", "/me/billing"), false, 30000L) {
            val response = apiResponse("/me/billing", method, null, true, null)
            // Only well-formed responses make it into the cache
            wireJson.decodeFromString(PremiumMembership.serializer(), response)
            response
        }
        return wireJson.decodeFromString(PremiumMembership.serializer(), raw)
    }


    suspend fun verifyPlayPurchase(token: String): PremiumMembership {
        val path = "/me/billing/google-play/verify"
        val method = HttpMethod.Post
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
        // The authorized POST with the purchase token is the path taken, followed by invalidation
        // so premiumMembership and membershipPoints refetch.
        val body = apiResponse(path, method, payload, true, null)
        // Any write may change the user's data, so cached user responses are dropped.
        if (method != HttpMethod.Get) {
            responseCache.invalidateUserData()
        }
        return wireJson.decodeFromString(body)
    }

    suspend fun refreshPaypalMembership(): PremiumMembership {
        val path = "/me/billing/paypal/refresh"
        val method = HttpMethod.Post
        // The refresh request carries an empty JSON object as its body.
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
        // The authorized POST is the path taken; cached billing data is invalidated before the
        // reply is decoded.
        val body = apiResponse(path, method, payload, true, null)
        if (method != HttpMethod.Get) {
            responseCache.invalidateUserData()
        }
        return wireJson.decodeFromString(body)
    }


    suspend fun createPaypalCheckout(
        planId: String,
        externalToken: String?,
    ): PaypalCheckout {
        val path = "/me/billing/paypal/checkout"
        val method = HttpMethod.Post
        // externalToken may be null and is placed in the map as is.
        val body = wireJson.encodeToString(
            mapOf("planId" to planId, "playExternalTransactionToken" to externalToken),
        )
        // GET responses are cached after checking they parse; other methods invalidate cached user data.
        val response = if (method == HttpMethod.Get) responseCache.getOrLoad(cacheKey("galnerel-user", path), false, 30000L) {
            apiResponse(path, method, body, true, null).also { wireJson.decodeFromString<PaypalCheckout>(it) }
        } else {
            // The authorized POST runs and invalidateUserData follows; the reply is decoded as
            // PaypalCheckout below.
            apiResponse(path, method, body, true, null).also { responseCache.invalidateUserData() }
        }
        return wireJson.decodeFromString(response)
    }

    suspend fun addBookmark(id: String) {
        // requireNotNull throws IllegalArgumentException for a local id when no local repository
        // is configured. No request is made in that case.
        if (id.startsWith("local:")) {
            requireNotNull(localBooks).setInMyReading(id, true)
            return
        }
        val path = "/me/bookshelf"
        val method = HttpMethod.Post
        val body = wireJson.encodeToString(mapOf("publicationId" to id))
        val response = if (method == HttpMethod.Get) responseCache.getOrLoad(cacheKey("ireader", path), false, USER_CACHE_TTL_MILLIS) {
            readerResponse(path, method, body).also { wireJson.decodeFromString<JsonObject>(it) }
        } else {
            // POST to the reader bookshelf with the id in the body, so it is not URL-encoded. User
            // data is invalidated and the reply must decode as a JSON object.
            readerResponse(path, method, body).also { responseCache.invalidateUserData() }
        }
        wireJson.decodeFromString<JsonObject>(response)
    }

    suspend fun removeBookmark(id: String) {
        if (id.startsWith("local:")) {
            requireNotNull(localBooks).setInMyReading(id, false)
            return
        }
        // The id is URL-encoded here because it forms part of the path.
        val path = "/me/bookshelf/${id.encodeURLParameter()}"
        val method = HttpMethod.Delete
        val response = if (method == HttpMethod.Get) responseCache.getOrLoad(cacheKey("ireader", path), false, USER_CACHE_TTL_MILLIS) {
            readerResponse(path, method, null).also { wireJson.decodeFromString<JsonObject>(it) }
        } else {
            readerResponse(path, method, null).also { responseCache.invalidateUserData() }
        }
        wireJson.decodeFromString<JsonObject>(response)
    }


    suspend fun bookCover(id: String): ByteArray? {
        // For local ids this returns null when no local repository exists.
        if (id.startsWith("local:")) return localBooks?.cover(id)
        // The reader base URL is part of the key so covers from different servers do not share
        // entries.
        val key = "cover|${authBaseUrl()}|$id"
        val cache = imageCache
        // An enabled image cache wraps the memory-cache load under a "book-cover|" prefix.
        // Otherwise the memory cache is used alone.
        return if (cache != null && cache.enabled)
            cache.getOrLoad("book-cover|$key") { bookCoverFetch(key, id) }
        else
            bookCoverFetch(key, id)
    }

    // An empty cached payload means there is no cover.
    private suspend fun bookCoverFetch(key: String, bookId: String): ByteArray? = responseCache.getOrLoad(key, isPublic = true, ttlMillis = PUBLIC_CACHE_TTL_MILLIS) {
        fetchBookCover(bookId)
    }.takeIf { it.isNotEmpty() }

    suspend fun bookManifest(id: String): BookManifest {
        // requireNotNull throws IllegalArgumentException when the repository or the book is
        // missing.
        if (id.startsWith("local:")) return requireNotNull(localBooks?.book(id)).manifest
        val path = "/publications/${id.encodeURLParameter()}/manifest"
        val method = HttpMethod.Get
        if (method == HttpMethod.Get) {
            // Manifests are cached thirty seconds in the "ireader" scope, with the id URL-encoded
            // in the path.
            val body = responseCache.getOrLoad(cacheKey("ireader", path), isPublic = false, ttlMillis = USER_CACHE_TTL_MILLIS) {
                // Decoded inside the loader as well, so a response that does not parse throws here.
                readerResponse(path, method, null).also { wireJson.decodeFromString(BookManifest.serializer(), it) }
            }
            return wireJson.decodeFromString(BookManifest.serializer(), body)
        }
        val body = readerResponse(path, method, null)
        responseCache.invalidateUserData()
        return wireJson.decodeFromString(BookManifest.serializer(), body)
    }

    suspend fun bookChapter(id: String, chapterId: String): BookChapter {
        // Picks the first chapter whose chapterId matches. No match, no book or no repository
        // throws IllegalArgumentException.
        if (id.startsWith("local:")) return requireNotNull(localBooks?.book(id)?.chapters?.firstOrNull { it.chapterId == chapterId })
        val path = "/publications/${id.encodeURLParameter()}/chapters/${chapterId.encodeURLParameter()}"
        val method = HttpMethod.Get
        if (method == HttpMethod.Get) {
            val body = responseCache.getOrLoad(cacheKey("ireader", path), isPublic = false, ttlMillis = USER_CACHE_TTL_MILLIS) {
                // Decoded inside the loader as well, so a response that does not parse throws here.
                readerResponse(path, method, null).also { wireJson.decodeFromString(BookChapter.serializer(), it) }
            }
            return wireJson.decodeFromString(BookChapter.serializer(), body)
        }
        val body = readerResponse(path, method, null)
        responseCache.invalidateUserData()
        return wireJson.decodeFromString(BookChapter.serializer(), body)
    }



    suspend fun bookAsset(bookId: String, source: String): ByteArray? {
        if (bookId.startsWith("local:")) {
            // Example: bookId "local:b1" with source "local-asset:local:b1:img7" asks the
            // repository for image "img7". A source naming another book returns null.
            val prefix = "local-asset:$bookId:"
            if (!source.startsWith(prefix)) return null
            val books = localBooks ?: return null
            return books.image(bookId, source.removePrefix(prefix))
        }
        // Either API prefix is stripped, leaving a path relative to the reader base URL; any other
        // source yields null without a request.
        val path = when {
            source.startsWith("/api/ireader/v1/") -> source.removePrefix("/api/ireader/v1")
            source.startsWith("/api/v1/") -> source.removePrefix("/api/v1")
            else -> return null
        }
        // Only assets that belong to this publication are fetched.
        val allowedAssetPath = Regex("""^/publications/${Regex.escape(bookId)}/(?:versions/[A-Za-z0-9_-]+/)?assets/[A-Za-z0-9_-]+$""")
        if (!allowedAssetPath.matches(path)) return null
        // This key is built without cacheKey, so it ignores the date and time zone and lives five
        // minutes in the user scope.
        return responseCache.getOrLoad("asset|${authBaseUrl()}|$path", isPublic = false, ttlMillis = ASSET_CACHE_TTL_MS) {
            // This repeats readerResponse's token handling because the asset is needed as bytes
            // and a 404 has to be handled separately.
            var token = store.get("idToken") ?: refreshToken()
            var response = sendReader(path, HttpMethod.Get, null, token)
            if (response.status.value == 401 && !store.get("refreshToken").isNullOrBlank()) {
                token = refreshToken()
                response = sendReader(path, HttpMethod.Get, null, token)
            }
            // An empty array is cached for a missing asset and reported as null.
            if (response.status.value == 404) return@getOrLoad ByteArray(0)
            ensureSuccess(response)
            response.bodyAsBytes()
        }.takeIf { it.isNotEmpty() }
    }

    suspend fun bookProgress(id: String): BookProgress? {
        // For local ids this returns null when no local repository exists.
        if (id.startsWith("local:")) return localBooks?.progress(id)
        val path = "/me/progress/${id.encodeURLParameter()}"
        val body = if (HttpMethod.Get == HttpMethod.Get) {
            // Progress is cached thirty seconds. The body may be JSON null, which decodes to a
            // null BookProgress.
            responseCache.getOrLoad(cacheKey("ireader", path), isPublic = false, ttlMillis = PROGRESS_CACHE_TTL_MS) {
                val text = readerResponse(path, HttpMethod.Get, null)
                wireJson.decodeFromString<BookProgress?>(text)
                text
            }
        } else {
            readerResponse(path, HttpMethod.Get, null).also {
                responseCache.invalidateUserData()
            }
        }
        return wireJson.decodeFromString<BookProgress?>(body)
    }

    suspend fun saveBookProgress(id: String, versionId: String, chapterId: String, revision: Int, overallProgress: Double) {
        if (id.startsWith("local:")) {
            // Local progress is saved with revision + 1, so revision 4 is stored as 5.
            // overallProgress is not kept for local books.
            requireNotNull(localBooks).saveProgress(id, BookProgress(chapterId, versionId, revision + 1))
            return
        }
        // The id is URL-encoded in the path, and the caller's revision is sent as baseRevision.
        val path = "/me/progress/${id.encodeURLParameter()}"
        val method = HttpMethod.Put
        val payload = wireJson.encodeToString(
            SaveBookProgressRequest(
                versionId = versionId,
                chapterId = chapterId,
                overallProgress = overallProgress,
                baseRevision = revision,
            ),
        )
        // GET responses are cached; any other method invalidates cached user data.
        val body = if (method == HttpMethod.Get) {
            responseCache.getOrLoad(cacheKey("ireader", path), false, USER_CACHE_TTL_MILLIS) {
                readerResponse(path, method, payload).also { wireJson.decodeFromString<JsonObject>(it) }
            }
        } else {
            // The PUT is the path taken. It invalidates user data so a following bookProgress call
            // refetches, and the reply must be a JSON object.
            readerResponse(path, method, payload).also { responseCache.invalidateUserData() }
        }
        wireJson.decodeFromString<JsonObject>(body)
    }

    suspend fun submitReview(itemId: String, request: ReviewRequest): ReviewResult {
        val path = "/me/vocabulary/reviews/$itemId/attempts"
        val method = HttpMethod.Post
        val payload = wireJson.encodeToString(request)
        // GET responses are cached; any other method invalidates cached user data.
        val body = if (method == HttpMethod.Get) {
            responseCache.getOrLoad(cacheKey("galnerel-user", path), false, USER_CACHE_TTL_MILLIS) {
                apiResponse(path, method, payload, true, null).also { wireJson.decodeFromString<ReviewResult>(it) }
            }
        } else {
            // The authorized POST is the path taken; the invalidation below makes the next
            // reviews() call go to the server.
            apiResponse(path, method, payload, true, null)
        }
        if (method != HttpMethod.Get) {
            responseCache.invalidateUserData()
        }
        return wireJson.decodeFromString(body)
    }

    private fun rememberAppLanguage(settings: UserSettings) {
        // A missing key, a non-primitive value or JSON null all fall back to "en".
        val language = (settings.display["appLanguage"] as? JsonPrimitive)?.contentOrNull ?: "en"
        store.put("appLanguage", language)
    }
    // The store copy and the app language are refreshed on every call, including when the reply
    // comes from the cache.
    suspend fun settings(): UserSettings {
        // GET requests are served from the short-lived user data cache.
        val responseText = responseCache.getOrLoad(
            cacheKey(galneRelUserDataScopeKey, "/me/vocabulary/settings"),
            false,
            USER_CACHE_TTL_MILLIS,
        ) {
            apiResponse("/me/vocabulary/settings", HttpMethod.Get, null, true, null).also {
                // Parse before caching so a malformed body is never stored.
                wireJson.decodeFromString(UserSettings.serializer(), it)
            }
        }
        val settings = wireJson.decodeFromString(UserSettings.serializer(), responseText)
        rememberAppLanguage(settings)
        store.put(settingsCacheKey, wireJson.encodeToString(UserSettings.serializer(), settings))
        return settings
    }

    suspend fun saveSettings(patch: SettingsPatch): UserSettings {
        val responseText = apiResponse(
            "/me/vocabulary/settings",
            HttpMethod.Patch,
            wireJson.encodeToString(SettingsPatch.serializer(), patch.copy(studyTimezone = deviceTimeZoneId())),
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

    // A PATCH or DELETE like this one invalidates first. signOut follows only when the reply is a
    // JSON object, so a failure leaves the user signed in.
    suspend fun deleteMyData() {
        val responseText = apiResponse("/me/vocabulary", HttpMethod.Delete, null, true, null)
        responseCache.invalidateUserData()
        wireJson.decodeFromString(JsonObject.serializer(), responseText)
        signOut()
    }

    // A missing refresh token throws a 401 ApiFailure without a request. The refresh POST carries
    // no bearer token.
    private suspend fun refreshToken(): String {
        val refreshToken = store.get("refreshToken") ?: throw ApiFailure(401, "Sign in again")
        val response = client.post("${authBaseUrl()}/auth/refresh") {
            headers.append("X-Device-Local-Time", localTime())
            headers.append("X-Study-Timezone", deviceTimeZoneId())
            contentType(ContentType.Application.Json)
            setBody(wireJson.encodeToString(RefreshRequest.serializer(), RefreshRequest(refreshToken)))
        }
        // A 400 to 403 rejection signs out and is reported as a 401. ensureSuccess throws for
        // every other non-success status, so the decode below runs only on success.
        if (!response.status.isSuccess()) {
            when (response.status.value) {
                in 400..403 -> {
                    // Only a 400..403 rejection clears the session; any other failure
                    // goes through ensureSuccess.
                    signOut()
                    throw ApiFailure(401, "Session expired. Sign in again")
                }
                else -> ensureSuccess(response)
            }
        }
        // The reply uses snake_case fields. Both new tokens are stored, but the response cache is
        // not cleared here.
        val refreshResponse = wireJson.decodeFromString(RefreshTokens.serializer(), response.bodyAsText())
        store.put("refreshToken", refreshResponse.refresh_token)
        store.put("idToken", refreshResponse.id_token)
        return refreshResponse.id_token
    }

    // Any trailing slash on the base URL is trimmed before the path is appended. The timeout block
    // applies only when a value is given, and it sets the request and socket timeouts together.
    private suspend fun send(path: String, method: HttpMethod, payload: String?, token: String?, requestTimeoutMillis: Long? = null): HttpResponse =
        client.request("${connection().apiBaseUrl.trimEnd('/')}$path") {
            this.method = method
            requestTimeoutMillis?.let {
                timeout {
                    this.requestTimeoutMillis = it
                    socketTimeoutMillis = it
                }
            }
            // Unauthenticated calls pass a null token and send no Authorization header.
            if (token != null) headers.append("Authorization", "Bearer $token")
            headers.append("X-Device-Local-Time", localTime())
            headers.append("X-Study-Timezone", deviceTimeZoneId())
            // Only vocabulary API requests carry this header; sendReader does not add it.
            headers.append("X-GalneRel-Explanation-Format", "bilingual")
            if (payload != null) {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }
        }

    // Unlike send, this always sends a bearer token and uses the client's default timeouts.
    private suspend fun sendReader(path: String, method: HttpMethod, payload: String?, tokenValue: String): HttpResponse =
        client.request("${authBaseUrl()}$path") {
            this.method = method
            headers.append("Authorization", "Bearer $tokenValue")
            headers.append("X-Device-Local-Time", localTime())
            headers.append("X-Study-Timezone", deviceTimeZoneId())
            if (payload != null) {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }
        }

    // A GET is cached in the "ireader" scope, and any other method invalidates user data. The
    // loader stores the raw body without decoding it; decoding to T happens only after the cache
    // returns.
    private suspend inline fun <reified T> readerApi(path: String, method: HttpMethod = HttpMethod.Get, payload: String? = null): T {
        val body = if (method == HttpMethod.Get) {
            responseCache.getOrLoad(cacheKey("ireader", path), false, USER_CACHE_TTL_MILLIS) {
                readerResponse(path, method, payload)
            }
        } else {
            val response = readerResponse(path, method, payload)
            // A mutation clears the whole in-memory cache instead of tracking
            // which keys may have changed.
            responseCache.invalidateUserData()
            response
        }
        return wireJson.decodeFromString<T>(body)
    }

    @PublishedApi
    internal suspend fun readerResponse(path: String, method: HttpMethod, payload: String?): String {
        var token = store.get("idToken") ?: refreshToken()
        var response = sendReader(path, method, payload, token)
        // On 401, refresh the id token once and retry when a refresh token is available.
        if (response.status.value == 401 && !store.get("refreshToken").isNullOrBlank()) {
            token = refreshToken()
            response = sendReader(path, method, payload, token)
        }
        ensureSuccess(response)
        return response.bodyAsText()
    }

    // Like readerApi, but for the vocabulary API. cacheGet = false skips the cache for a GET.
    // Unauthorized calls use the public scope, isPublic and the five-minute TTL.
    private suspend inline fun <reified T> api(
        path: String,
        method: HttpMethod = HttpMethod.Get,
        payload: String? = null,
        authorized: Boolean = true,
        requestTimeoutMillis: Long? = null,
        cacheGet: Boolean = true
    ): T {
        val body = if (method == HttpMethod.Get && cacheGet) {
            responseCache.getOrLoad(
                cacheKey(if (authorized) "galnerel-user" else "galnerel-public", path),
                !authorized,
                if (authorized) USER_CACHE_TTL_MILLIS else PUBLIC_CACHE_TTL_MILLIS
            ) { apiResponse(path, method, payload, authorized, requestTimeoutMillis) }
        } else {
            apiResponse(path, method, payload, authorized, requestTimeoutMillis).also {
                if (method != HttpMethod.Get) responseCache.invalidateUserData()
            }
        }
        return wireJson.decodeFromString(body)
    }

    // Example: scope "galnerel-user" and path "/me/points" join as scope|base URL|zone id such as
    // Europe/Paris|local date|/me/points. A change of server, time zone or day therefore yields a
    // new key.
    private fun cacheKey(service: String, path: String): String {
        return listOf(
            service,
            connection().apiBaseUrl,
            deviceTimeZoneId(),
            localTime().substringBefore('T'),
            path
        ).joinToString("|")
    }

    @PublishedApi
    internal suspend fun apiResponse(
        path: String,
        method: HttpMethod,
        payload: String?,
        authorized: Boolean,
        requestTimeoutMillis: Long?
    ): String {
        // Unauthorized calls send no token and are not refreshed on a 401. Authorized calls
        // without any token throw "Sign in to continue" as a 401 ApiFailure.
        val token = if (authorized) {
            store.get("idToken") ?: run {
                if (store.get("refreshToken").isNullOrBlank()) throw ApiFailure(401, "Sign in to continue")
                refreshToken()
            }
        } else {
            null
        }
        var response = send(path, method, payload, token, requestTimeoutMillis)

        // Retry once with a refreshed token when the server rejects the current one.
        if (authorized && response.status.value == 401) {
            // Refresh happens at most once per call, and only when a non-blank refresh token
            // exists. A refresh rejected with 400 to 403 signs the user out inside refreshToken.
            val refresh = store.get("refreshToken")
                .takeIf { !it.isNullOrBlank() }
            if (refresh != null) {
                val refreshed = refreshToken()
                response = send(path, method, payload, refreshed, requestTimeoutMillis)
            }
        }

        ensureSuccess(response)
        return response.bodyAsText()
    }

    internal suspend fun ensureSuccess(response: HttpResponse) {
        // Every non-2xx status goes on to throw ApiFailure carrying that HTTP status.
        if (response.status.isSuccess()) return
        // A body that is empty or not a JSON object gives null here, so the generic message is
        // used.
        val error = runCatching {
            wireJson.parseToJsonElement(response.bodyAsText()) as? JsonObject
        }.getOrNull()
        // toString on a JSON string keeps its quotes, which trim('"') removes. Numbers and other
        // values stay as their JSON text.
        val code = error?.get("code")?.toString()?.trim('"')
        // A server message always wins. Otherwise known codes map to fixed texts; for example, a
        // 404 with code "X" and no message becomes "Request failed (404)".
        val message = error?.get("message")?.toString()?.trim('"')
            ?: when (code) {
                "TOKEN_EXPIRED", "INVALID_REFRESH_TOKEN", "USER_NOT_FOUND" -> "Your session expired. Sign in again."
                "INVALID_LOGIN_CREDENTIALS", "EMAIL_NOT_FOUND", "INVALID_PASSWORD" -> "Email or password is incorrect."
                "OPERATION_NOT_ALLOWED" -> "Email and password sign-in is disabled for this service."
                "WEAK_PASSWORD" -> "Choose a stronger password."
                "EMAIL_EXISTS" -> "This email already has an account. Sign in instead."
                "TOO_MANY_ATTEMPTS_TRY_LATER" -> "Too many attempts. Try again later."
                else -> "Request failed (${response.status.value})"
            }
        throw ApiFailure(response.status.value, message)
    }
}

/**
 * connection() uses this base only when "production" is the stored environment.
 */
internal const val ProductionApiBaseUrl: String = "https://api.reader.example/api/galnerel/v1"

// The bootstrap, catalog and today calls: each loads a JSON response (through the response
// cache for GET requests), decodes it, and returns the result.
/**
 * Loads vocabulary data through apiResponse and drops cached user responses after any non-GET
 * request.
 */
// Billing calls: Google Play purchase verification, PayPal membership refresh and PayPal
// membership cancellation. Each one posts a request, or reads through the response cache,
// and decodes the reply as a PremiumMembership.
