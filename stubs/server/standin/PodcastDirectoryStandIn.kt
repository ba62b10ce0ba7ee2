// Stand-in for the podcast directory the app reads (itunes.apple.com search and lookup,
// rss.marketingtools.apple.com charts), which can't be reached here, and for the shows' RSS feeds,
// episode audio and artwork. Shows come from stubs/server/podcasts.json; a show marked rssOnly
// has no episodes in the lookup, so the app falls back to its feed.
package standin

import java.io.File
import java.net.URLDecoder
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
class DirectoryEpisode(val id: Long, val title: String, val description: String, val date: String, val seconds: Int)

@Serializable
class DirectoryShow(
    val id: Long,
    val name: String,
    val artist: String,
    val genre: String,
    val description: String,
    val rssOnly: Boolean = false,
    val episodes: List<DirectoryEpisode> = emptyList(),
)

@Serializable
class Directory(val charts: Map<String, List<Long>>, val shows: List<DirectoryShow>)

class PodcastDirectoryStandIn(file: File = File(System.getProperty("standin.podcasts", "stubs/server/podcasts.json"))) {
    private val directory = Json.decodeFromString(Directory.serializer(), file.readText())

    /** Routes one request by host and path; [query] holds the decoded query parameters. */
    fun handle(host: String, path: String, query: Map<String, String>): Reply = when {
        // Matches only show name and genre, and a show must contain every word of the term, while
        // the iTunes Search API looks at more fields; the limit defaults to 50 as there, but is
        // not held to that API's cap of 200.
        host == "itunes.apple.com" && path == "/search" -> results(
            directory.shows.filter { show -> query["term"].orEmpty().split(' ').filter(String::isNotBlank).all { show.name.contains(it, true) || show.genre.contains(it, true) } }
                .take(query["limit"]?.toIntOrNull() ?: 50).map(::show),
        )
        host == "itunes.apple.com" && path == "/lookup" -> {
            val ids = query["id"].orEmpty().split(',').mapNotNull(String::toLongOrNull)
            val shows = directory.shows.filter { it.id in ids }
            if (query["entity"] == "podcastEpisode") {
                // With entity=podcastEpisode only episodes come back, whereas the iTunes lookup
                // also puts the show itself first; an rssOnly show gives none, and the limit
                // counts per show.
                results(shows.flatMap { show -> if (show.rssOnly) emptyList() else show.episodes.take(query["limit"]?.toIntOrNull() ?: 50).map { episode(show, it) } })
            } else {
                results(shows.map(::show))
            }
        }
        host == "rss.marketingtools.apple.com" && path.endsWith("/podcasts.json") -> {
            val parts = path.split('/')
            // For a path such as /api/v2/us/podcasts/top/10/podcasts.json, the fourth segment (us)
            // picks the chart and the seventh (10) the count; each result carries only its id,
            // unlike Apple's feed, which also gives name, artist and artwork.
            val ids = directory.charts[parts.getOrNull(3)].orEmpty().take(parts.getOrNull(6)?.toIntOrNull() ?: 0)
            Reply(200, buildJsonObject {
                put("feed", buildJsonObject { put("results", buildJsonArray { ids.forEach { add(buildJsonObject { put("id", it.toString()) }) } }) })
            }.toString().encodeToByteArray())
        }
        host == "feeds.podcasts.example" -> directory.shows.firstOrNull { path == "/${it.id}.xml" }?.let { Reply(200, rss(it).encodeToByteArray(), "application/rss+xml") }
            ?: Reply(404, ByteArray(0))
        host == "media.podcasts.example" && path.endsWith(".mp3") -> Reply(200, audio(path), "audio/mpeg")
        host == "art.podcasts.example" -> Reply(200, BackendStandIn.placeholderPng, "image/png")
        else -> Reply(404, ByteArray(0))
    }

    private fun results(items: List<JsonObject>) =
        Reply(200, buildJsonObject { put("resultCount", items.size); put("results", JsonArray(items)) }.toString().encodeToByteArray())

    private fun show(show: DirectoryShow) = buildJsonObject {
        put("wrapperType", "track")
        put("kind", "podcast")
        put("collectionId", show.id)
        put("collectionName", show.name)
        put("artistName", show.artist)
        put("artworkUrl600", "https://art.podcasts.example/${show.id}.png")
        put("feedUrl", "https://feeds.podcasts.example/${show.id}.xml")
        put("primaryGenreName", show.genre)
        put("description", show.description)
        put("trackCount", show.episodes.size)
    }

    private fun episode(show: DirectoryShow, episode: DirectoryEpisode) = buildJsonObject {
        put("wrapperType", "podcastEpisode")
        put("collectionId", show.id)
        put("trackId", episode.id)
        put("trackName", episode.title)
        put("episodeUrl", "https://media.podcasts.example/${episode.id}.mp3")
        put("artworkUrl600", "https://art.podcasts.example/${show.id}.png")
        put("description", episode.description)
        put("releaseDate", episode.date)
        put("trackTimeMillis", episode.seconds * 1000L)
    }

    private fun rss(show: DirectoryShow): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8"?><rss version="2.0" xmlns:itunes="http://www.itunes.com/dtds/podcast-1.0.dtd"><channel>""")
        append("<title>${show.name.xml()}</title>")
        show.episodes.forEach { episode ->
            val seconds = episode.seconds
            // Long episodes give h:m:s, short ones plain seconds: both forms the feeds use.
            val duration = if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60) else seconds.toString()
            val date = java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.parse(episode.date))
            append("<item><title>${episode.title.xml()}</title><guid>urn:episode:${episode.id}</guid>")
            append("<description>${episode.description.xml()}</description><pubDate>$date</pubDate>")
            append("<itunes:duration>$duration</itunes:duration><itunes:image href=\"https://art.podcasts.example/${show.id}.png\"/>")
            append("<enclosure url=\"https://media.podcasts.example/${episode.id}.mp3\" type=\"audio/mpeg\" length=\"${audio("/${episode.id}.mp3").size}\"/></item>")
        }
        append("</channel></rss>")
    }

    /** A few kilobytes of MPEG audio frames (silence), so a download has a real body. */
    private fun audio(path: String): ByteArray {
        val frame = ByteArray(417).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0x64 }
        val frames = 8 + (URLDecoder.decode(path, "UTF-8").filter(Char::isDigit).toLongOrNull() ?: 0L).rem(8).toInt()
        return ByteArray(frame.size * frames) { frame[it % frame.size] }
    }

    private fun String.xml() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
