/*
 * Fetches podcast shows and episodes from Apple's public search, lookup and chart endpoints, and
 * keeps follows, saved episodes, downloads, a Wi-Fi setting and playback positions as strings in a
 * LocalBookBlobStore. Both search and trending end in showOrNull, which turns each result object
 * into a PodcastShow. episodes tries the lookup endpoint first and parses the show's RSS feed only
 * when that yields an empty list. Every stored key starts with storePrefix, so several owners can
 * share one blob store. download streams audio through writeEpisodeResponse and records the
 * episode in the downloaded list only after that write returns.
 */
package com.cyvilio.galnerel.data

import com.fleeksoft.ksoup.Ksoup
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * ownerId is used only to build storePrefix, and country only to build countryCode.
 */
class PodcastRepository(
    internal val blobs: LocalBookBlobStore,
    private val client: HttpClient = createGalneRelHttpClient(),
    country: String = devicePodcastCountryCode(),
    ownerId: String = "device",
) {
    /**
     * Only a two-letter alphabetic code is accepted, lowercased; anything else, such as "USA" or
     * "u1", falls back to "us".
     */
    val countryCode = country.lowercase().takeIf { it.length == 2 && it.all(Char::isLetter) } ?: "us"
    /**
     * ignoreUnknownKeys lets Apple responses and stored lists carry fields that the decoded
     * classes don't declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The owner id is lowercased, every character outside a-z and 0-9 becomes "-", and the result
     * is cut to 80 characters; for example "Device" gives "podcasts-device" and "a.b@c" gives
     * "podcasts-a-b-c".
     */
    private val storePrefix = "podcasts-${ownerId.lowercase().map { if (it in 'a'..'z' || it in '0'..'9') it else '-' }.joinToString("").take(80)}"
    private val searchUrl = "https://itunes.apple.com/search"
    private val lookupUrl = "https://itunes.apple.com/lookup"
    /**
     * Drops results that lack a numeric id or a non-blank title, and keeps the first result for
     * each id; a blank term returns an empty list without sending a request.
     */
    suspend fun search(term: String, limit: Int = 40): List<PodcastShow> {
        if (term.isBlank()) return emptyList()
        val response = client.get {
            url(searchUrl)
            parameter("term", term.trim())
            parameter("media", "podcast")
            parameter("entity", "podcast")
            parameter("country", countryCode)
            // The limit is clamped to 1..200, so 0 asks for 1 result and 500 asks for 200.
            parameter("limit", limit.coerceIn(1, 200))
        }
        // A non-2xx status throws rather than reading as an empty result.
        if (!response.status.isSuccess()) throw IllegalStateException("Apple podcast search returned HTTP ${response.status.value}")
        return results(response.body<String>())
            .mapNotNull { it.showOrNull() }
            .distinctBy { it.id }
    }

    /**
     * Only the ids are taken from the chart; a single lookup call then turns them into full shows.
     */
    suspend fun trending(limit: Int = 24): List<PodcastShow> {
        val safeLimit = limit.coerceIn(1, 100)
        // The count is part of the chart path, so it is clamped to 1..100 before the URL is built.
        val chartUrl = "https://rss.marketingtools.apple.com/api/v2/$countryCode/podcasts/top/$safeLimit/podcasts.json"
        val chartResponse = client.get { url(chartUrl) }
        if (!chartResponse.status.isSuccess()) {
            throw IllegalStateException("Apple podcast chart returned HTTP ${chartResponse.status.value}")
        }
        val chartJson = json.parseToJsonElement(chartResponse.body<String>()).jsonObject
        // Entries with a missing or non-numeric id are skipped, and a repeated id keeps only its
        // first position.
        val ids = chartJson["feed"]?.jsonObject
            ?.get("results")
            ?.jsonArray
            .orEmpty()
            .mapNotNull { it.jsonObject.string("id")?.toLongOrNull() }
            .distinct()
        // An empty chart returns early, so the lookup is never called with an empty id parameter.
        if (ids.isEmpty()) return emptyList()

        val lookupResponse = client.get {
            url(lookupUrl)
            parameter("id", ids.joinToString(","))
            parameter("media", "podcast")
            parameter("entity", "podcast")
            parameter("country", countryCode)
        }
        if (!lookupResponse.status.isSuccess()) {
            throw IllegalStateException("Apple podcast lookup returned HTTP ${lookupResponse.status.value}")
        }
        // Lookup results are indexed by id, so a chart id with no matching show drops out when the
        // list is rebuilt.
        val byId = results(lookupResponse.body<String>())
            .mapNotNull { it.showOrNull() }
            .associateBy { it.id }
        // Keeps the chart order.
        return ids.mapNotNull(byId::get)
    }

    /**
     * Returns up to limit episodes, sorted newest first by publishedAt; the RSS fallback is used
     * only when the show has an https feed URL.
     */
    suspend fun episodes(show: PodcastShow, limit: Int = 100): List<PodcastEpisode> {
        val safeLimit = limit.coerceIn(1, 200)
        // An http or empty feed URL becomes null, which disables the fallback and lets lookup
        // errors reach the caller.
        val feedUrl = show.feedUrl.takeIf { it.startsWith("https://", ignoreCase = true) }
        return try {
            val response = client.get {
                url(lookupUrl)
                parameter("id", show.id)
                parameter("media", "podcast")
                parameter("entity", "podcastEpisode")
                parameter("country", countryCode)
                parameter("limit", safeLimit)
            }
            if (!response.status.isSuccess()) throw IllegalStateException("Apple episode lookup returned HTTP ${response.status.value}")
            results(response.body<String>())
                .mapNotNull { it.episodeOrNull(show) }
                .distinctBy { it.id }
                .sortedByDescending { it.publishedAt }
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the Throwable branch, so a cancelled lookup never
            // falls through to the feed.
            throw error
        } catch (error: Throwable) {
            // With no usable feed, the lookup error propagates; otherwise it becomes an empty
            // list, and that empty list triggers the fallback below.
            if (feedUrl == null) throw error
            emptyList()
        }.ifEmpty {
            // Falls back to the show's RSS feed when the lookup yields nothing.
            if (feedUrl == null) return emptyList()
            val response = client.get { url(feedUrl) }
            if (!response.status.isSuccess()) throw IllegalStateException("Podcast feed returned HTTP ${response.status.value}")
            // Errors from the feed request or the parse are not caught and reach the caller.
            rssEpisodes(show, response.body<String>(), safeLimit)
        }
    }

    /**
     * Each list reads as empty when its key is missing or its JSON fails to decode.
     */
    suspend fun followed(): List<PodcastShow> = readList("$storePrefix-followed")
    suspend fun saved(): List<PodcastEpisode> = readList("$storePrefix-saved")
    suspend fun downloaded(): List<PodcastEpisode> = readList("$storePrefix-downloaded")
    /**
     * Only the stored string "false" turns Wi-Fi-only off, so a missing key counts as enabled.
     */
    suspend fun downloadOverWifiOnly(): Boolean = blobs.get("$storePrefix-wifi-only") != "false"
    suspend fun setDownloadOverWifiOnly(enabled: Boolean) {
        blobs.put("$storePrefix-wifi-only", enabled.toString())
    }

    /**
     * A missing or unparsable value reads as 0, and negatives are clamped to 0 both here and on
     * save.
     */
    // A key such as "local:file:file:///…/a.mp3" has characters that blob keys don't allow: they
    // become "-", and the key's hash keeps two such keys apart.
    private fun positionKey(key: String) = "$storePrefix-position:" + if (Regex("[a-z0-9:-]+").matches(key)) key else
        key.lowercase().replace(Regex("[^a-z0-9:-]"), "-").takeLast(80) + "-" + key.hashCode().toUInt().toString(16)

    suspend fun playbackPosition(key: String): Long =
        blobs.get(positionKey(key))?.toLongOrNull()?.coerceAtLeast(0) ?: 0

    suspend fun savePlaybackPosition(key: String, positionMillis: Long) {
        blobs.put(positionKey(key), positionMillis.coerceAtLeast(0).toString())
    }

    /**
     * Any entry with the same id is removed first, and following puts the show at the front; so
     * the list holds no duplicates and a repeated follow moves the show to the top.
     */
    suspend fun setFollowed(show: PodcastShow, follow: Boolean) {
        val next = followed().filterNot { it.id == show.id }
        blobs.put("$storePrefix-followed", json.encodeToString(if (follow) listOf(show) + next else next))
    }

    /**
     * Uses the same replace-by-id step as setFollowed, with the most recently saved episode first.
     */
    suspend fun setSaved(episode: PodcastEpisode, save: Boolean) {
        val next = saved().filterNot { it.id == episode.id }
        blobs.put("$storePrefix-saved", json.encodeToString(if (save) listOf(episode) + next else next))
    }

    /**
     * Write access is checked before any network work. The episode is prepended to the downloaded
     * list only after the body has been written, so a failed or cancelled transfer leaves the list
     * unchanged.
     */
    suspend fun download(episode: PodcastEpisode, onProgress: (Long, Long?) -> Unit = { _, _ -> }) {
        blobs.ensurePodcastAudioWriteAccess()
        client.prepareGet(securePodcastAudioUrl(episode.audioUrl)) {
            // The request timeout is effectively unlimited so that long files are not cut off,
            // while a stalled connect or socket still fails after 15 or 60 seconds.
            timeout {
                requestTimeoutMillis = Long.MAX_VALUE
                connectTimeoutMillis = 15_000
                socketTimeoutMillis = 60_000
            }
        }.execute { response ->
            writeEpisodeResponse(response, onProgress, episode)
        }
        // Downloading the same episode again replaces its earlier entry and moves it to the front.
        val next = listOf(episode) + downloaded().filterNot { it.id == episode.id }
        blobs.put("$storePrefix-downloaded", json.encodeToString(next))
    }

    suspend fun removeDownload(episode: PodcastEpisode) {
        blobs.removePodcastAudio(audioKey(episode.id))
        blobs.put("$storePrefix-downloaded", json.encodeToString(downloaded().filterNot { it.id == episode.id }))
    }

    /**
     * Returns null without reading the audio store when the id is not in the downloaded list;
     * otherwise the stored episode is passed along with its key.
     */
    suspend fun downloadedAudio(id: Long): ByteArray? = blobs.getPodcastAudio(
        audioKey(id),
        downloaded().firstOrNull { it.id == id } ?: return null,
    )

    suspend fun downloadedAudioLocation(id: Long): String? = blobs.getPodcastAudioLocation(
        audioKey(id),
        downloaded().firstOrNull { it.id == id } ?: return null,
    )
    /**
     * writeEpisodeResponse uses the same key, so the writer and these readers address the same
     * per-owner audio.
     */
    internal fun audioKey(id: Long) = "$storePrefix-audio:$id"
    /**
     * reified T keeps the element type at runtime so that decodeFromString can find the List<T>
     * serializer; a decode failure yields an empty list instead of an exception.
     */
    private suspend inline fun <reified T> readList(key: String): List<T> =
        blobs.get(key)?.let { runCatching { json.decodeFromString<List<T>>(it) }.getOrNull() }.orEmpty()

    /**
     * A missing "results" key gives an empty list, but a body that is not a JSON object throws.
     */
    private fun results(body: String): List<JsonObject> =
        json.parseToJsonElement(body).jsonObject["results"]?.jsonArray.orEmpty().map { it.jsonObject }

    /**
     * Gives null for a missing key or a JSON null; numbers come back as text, which callers parse
     * with toLongOrNull or toIntOrNull.
     */
    private fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.contentOrNull
    /**
     * Ksoup parses the value as HTML and keeps only its text, so tags and entities are dropped;
     * null becomes an empty string.
     */
    private fun plainDescription(value: String?): String = value?.let { Ksoup.parse(it).text() }.orEmpty()
    private fun JsonObject.showOrNull(): PodcastShow? {
        // Prefers collectionId over trackId; a result without a numeric id or a non-blank name is
        // skipped.
        val id = (string("collectionId") ?: string("trackId"))?.toLongOrNull() ?: return null
        return PodcastShow(
            id = id,
            title = (string("collectionName") ?: string("trackName"))?.takeIf(String::isNotBlank) ?: return null,
            author = string("artistName").orEmpty(),
            artworkUrl = string("artworkUrl600") ?: string("artworkUrl100").orEmpty(),
            feedUrl = string("feedUrl").orEmpty(),
            genre = string("primaryGenreName").orEmpty(),
            description = plainDescription(string("description")),
            episodeCount = string("trackCount")?.toIntOrNull() ?: 0,
        )
    }

    private fun JsonObject.episodeOrNull(show: PodcastShow): PodcastEpisode? {
        // Only rows whose wrapperType is podcastEpisode become episodes.
        if (string("wrapperType") != "podcastEpisode") return null
        val id = string("trackId")?.toLongOrNull() ?: return null
        // Rows are kept only when the URL is http or https, and that URL then passes through
        // securePodcastAudioUrl.
        val audioUrl = string("episodeUrl")?.takeIf {
            it.startsWith("https://", ignoreCase = true) || it.startsWith("http://", ignoreCase = true)
        }?.let(::securePodcastAudioUrl) ?: return null
        return PodcastEpisode(
            id = id,
            showId = show.id,
            showTitle = show.title,
            title = string("trackName") ?: "Episode",
            audioUrl = audioUrl,
            artworkUrl = string("artworkUrl600") ?: show.artworkUrl,
            description = plainDescription(string("description")),
            publishedAt = string("releaseDate").orEmpty(),
            durationMillis = string("trackTimeMillis")?.toLongOrNull() ?: 0,
        )
    }

    /**
     * Builds an episode from each item that has an http or https enclosure URL, removes repeats by
     * the derived id, and keeps the first limit items in feed order; unlike the lookup path,
     * nothing is sorted by date.
     */
    private fun rssEpisodes(show: PodcastShow, xml: String, limit: Int): List<PodcastEpisode> {
        val document = Ksoup.parseXml(xml)
        return document.select("item").mapNotNull { item ->
            val enclosureUrl = item.selectFirst("enclosure")?.attr("url")?.takeIf {
                it.startsWith("https://", ignoreCase = true) || it.startsWith("http://", ignoreCase = true)
            } ?: return@mapNotNull null
            val audioUrl = securePodcastAudioUrl(enclosureUrl)
            // The guid falls back to the enclosure URL when it is missing or blank, so every item
            // has text to hash.
            val guid = item.selectFirst("guid")?.text()?.takeIf(String::isNotBlank) ?: enclosureUrl
            // Show id in the high 32 bits, guid hash in the low 32 bits.
            val id = ((show.id and 0xffffffffL) shl 32) or (guid.hashCode().toLong() and 0xffffffffL)
            // "1:02:03" folds as ((1*60)+2)*60+3 = 3723 seconds, and "95" gives 95; parts that are
            // not numbers are skipped, so "abc" gives 0.
            val duration = item.getElementsByTag("itunes:duration").firstOrNull()?.text().orEmpty()
                .split(':').mapNotNull(String::toLongOrNull).fold(0L) { total, part -> total * 60 + part }
            PodcastEpisode(
                id = id,
                showId = show.id,
                showTitle = show.title,
                title = item.selectFirst("title")?.text()?.takeIf(String::isNotBlank) ?: "Episode",
                audioUrl = audioUrl,
                artworkUrl = item.getElementsByTag("itunes:image").firstOrNull()?.attr("href")?.takeIf(String::isNotBlank)
                    ?: show.artworkUrl,
                description = plainDescription(item.selectFirst("description")?.text()),
                publishedAt = item.selectFirst("pubDate")?.text().orEmpty(),
                durationMillis = duration * 1000,
            )
        }.distinctBy { it.id }.take(limit)
    }
}


// Rewrites plain-HTTP audio URLs on the open.live.bbc.co.uk host to their HTTPS form; other URLs pass through unchanged.
fun securePodcastAudioUrl(url: String): String {
    var secure = url
    // The host is the text after "://", cut at the first "/", "?" or ":"; this means a port such
    // as "host:80/x" still matches.
    if ((secure.startsWith("http://", ignoreCase = true) || secure.startsWith("https://", ignoreCase = true)) &&
        secure.substringAfter("://").substringBefore('/').substringBefore('?').substringBefore(':')
            .equals("open.live.bbc.co.uk", ignoreCase = true)
    ) {
        if (secure.startsWith("http://", ignoreCase = true)) {
            secure = "https://" + secure.substring("http://".length)
        }
        // A /proto/http/ path segment also becomes /proto/https/, even when the scheme was already
        // https.
        secure = secure.replace("/proto/http/", "/proto/https/", ignoreCase = true)
    }
    return secure
}
