/*
 * Groups a local audio library into named buckets per category and shows them with Compose: a
 * browser of category cards with group counts, and a category screen whose group rows expand into
 * playable track rows. groups() is the one grouping routine behind both the card counts and the
 * screen's rows, and label() gives each category's English or Chinese name. The category screen
 * remembers which group is open and how many of its tracks are shown. Taps on a track go to
 * viewModel.toggleLocalPlayback with the player, and ListeningState decides whether a row shows
 * Pause or Play.
 */
package com.cyvilio.galnerel.listening

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvilio.galnerel.study.Ink

/**
 * Builds an insertion-ordered map of group name to tracks, then re-sorts it by lowercased key, so
 * "beta" and "Alpha" come out as "Alpha", "beta". Blank artist, album, genre or folder values fall
 * into a fallback group, so those categories drop no track. Keys that differ only in case stay
 * separate groups.
 */
fun LocalAudioLibrary.groups(category: LocalAudioCategory): Map<String, List<LocalAudioTrack>> {
    val grouped = linkedMapOf<String, MutableList<LocalAudioTrack>>()
    when (category) {
        LocalAudioCategory.ARTIST -> tracks.forEach { track ->
            grouped.getOrPut(track.artist.ifBlank { "Unknown artist" }) { mutableListOf() }.add(track)
        }
        LocalAudioCategory.ALBUM -> tracks.forEach { track ->
            grouped.getOrPut(track.album.ifBlank { "Unknown album" }) { mutableListOf() }.add(track)
        }
        LocalAudioCategory.GENRE -> tracks.forEach { track ->
            grouped.getOrPut(track.genre.ifBlank { "Unknown genre" }) { mutableListOf() }.add(track)
        }
        // Groups by album just like ALBUM; this category differs only in the in-group sort below.
        LocalAudioCategory.TRACK_NUMBER -> tracks.forEach { track ->
            grouped.getOrPut(track.album.ifBlank { "Unknown album" }) { mutableListOf() }.add(track)
        }
        // A track is added once per playlist name it carries, so it can sit in several groups, and
        // a track with no playlists appears in none; playlist names get no blank fallback.
        LocalAudioCategory.PLAYLIST -> tracks.flatMap { track -> track.playlists.map { it to track } }
            .forEach { (name, track) -> grouped.getOrPut(name) { mutableListOf() }.add(track) }
        LocalAudioCategory.FOLDER -> tracks.forEach { track ->
            grouped.getOrPut(track.folder.ifBlank { "Other folders" }) { mutableListOf() }.add(track)
        }
    }
    // For TRACK_NUMBER, numbers 2, 0 and 1 sort as 1, 2, then the 0 track, because non-positive
    // numbers count as Int.MAX_VALUE; other categories keep library order inside each group.
    return grouped.mapValues { (_, values) ->
        if (category == LocalAudioCategory.TRACK_NUMBER) {
            // Tracks without a positive number go last, ties are ordered by title.
            values.sortedWith(compareBy({ it.trackNumber.takeIf { value -> value > 0 } ?: Int.MAX_VALUE }, { it.title.lowercase() }))
        } else {
            values
        }
    }.toList().sortedWith(compareBy { it.first.lowercase() }).toMap()
}

/**
 * Returns the Chinese label when chinese is true, otherwise the English one; both branches cover
 * every category.
 */
fun LocalAudioCategory.label(chinese: Boolean): String = if (chinese) when (this) {
    LocalAudioCategory.ARTIST -> "艺术家"
    LocalAudioCategory.ALBUM -> "专辑"
    LocalAudioCategory.GENRE -> "流派"
    LocalAudioCategory.TRACK_NUMBER -> "曲目序号"
    LocalAudioCategory.PLAYLIST -> "播放列表"
    LocalAudioCategory.FOLDER -> "文件夹"
} else when (this) {
    LocalAudioCategory.ARTIST -> "Artist"
    LocalAudioCategory.ALBUM -> "Album"
    LocalAudioCategory.GENRE -> "Genre"
    LocalAudioCategory.TRACK_NUMBER -> "Track Number"
    LocalAudioCategory.PLAYLIST -> "Playlist"
    LocalAudioCategory.FOLDER -> "Folder"
}

/**
 * Shows the track count with a Rescan button, the library message if any, then a grid of category
 * cards that report taps through onSelectCategory.
 */
@Composable
fun LocalAudioBrowser(library: LocalAudioLibrary, chinese: Boolean, wide: Boolean, onRescan: () -> Unit, onSelectCategory: (LocalAudioCategory) -> Unit) {
    val tracks = library.tracks
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "${tracks.size}${if (chinese) " \u4e2a\u97f3\u9891\u6587\u4ef6" else " audio files"}",
            color = Ink.muted,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
        )
        TextButton(onRescan) { Text(if (chinese) "\u91cd\u65b0\u626b\u63cf" else "Rescan", color = Ink.forest) }
    }
    library.message?.let { Text(it, color = Ink.muted, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) }
    Spacer(Modifier.height(12.dp))
    Text(
        if (chinese) "\u6d4f\u89c8\u672c\u5730\u97f3\u9891" else "Browse local audio",
        color = Ink.navy,
        fontSize = 23.sp,
        fontFamily = FontFamily.Serif,
    )
    Spacer(Modifier.height(14.dp))
    // Cards are laid out three per row when wide and two otherwise.
    LocalAudioCategory.entries.chunked(if (wide) 3 else 2).forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            row.forEach { category ->
                val available = when (category) {
                    LocalAudioCategory.PLAYLIST -> library.playlistsAvailable
                    LocalAudioCategory.FOLDER -> library.foldersAvailable
                    else -> true
                }
                // Cards stay clickable even when unavailable; the category screen then shows the
                // unavailable notice.
                Column(
                    Modifier
                        .weight(1f)
                        .border(1.dp, Ink.hairline, RoundedCornerShape(14.dp))
                        .clickable { onSelectCategory(category) }
                        .padding(16.dp),
                ) {
                    Icon(
                        listeningIcon(
                            when (category) {
                                LocalAudioCategory.PLAYLIST -> ListeningIcon.Channels
                                LocalAudioCategory.FOLDER -> ListeningIcon.Local
                                else -> ListeningIcon.Categories
                            }
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(25.dp),
                        tint = Ink.forest,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(category.label(chinese), color = Ink.navy, fontWeight = FontWeight.SemiBold)
                    // Unavailable categories show a dash instead of a count; groups() is
                    // recomputed here for each card on every recomposition, not remembered.
                    Text(if (available) library.groups(category).size.toString() else "—", color = Ink.muted, fontSize = 12.sp)
                }
            }
            // Pads a short last row with weighted spacers so its cards keep the same width as full
            // rows; for example, one card in a two-wide row gets one spacer.
            repeat((if (wide) 3 else 2) - row.size) { Spacer(Modifier.weight(1f)) }
        }
        Spacer(Modifier.height(10.dp))
    }
    // The empty notice appears only when there is no library message, so a message replaces it.
    if (tracks.isEmpty() && library.message == null) {
        Text(
            if (chinese) "\u672a\u627e\u5230\u53ef\u64ad\u653e\u7684\u672c\u5730\u97f3\u9891\u3002" else "No playable local audio found.",
            color = Ink.muted,
            modifier = Modifier.padding(vertical = 16.dp),
        )
    }
}

/**
 * Lists the groups of the selected category; one group at a time can be expanded to show its
 * tracks, at first 100, with more added through Show more.
 */
@Composable
fun LocalAudioCategoryScreen(
    library: LocalAudioLibrary,
    state: ListeningState,
    viewModel: ListeningViewModel,
    player: PodcastPlayer,
    chinese: Boolean,
    selected: LocalAudioCategory,
) {
    // Keyed on selected, so switching category collapses any open group.
    var expanded by remember(selected) { mutableStateOf<String?>(null) }
    // Keyed on selected and expanded, so opening another group or reopening one starts again at
    // 100 rows.
    var visibleRows by remember(selected, expanded) { mutableStateOf(100) }

    // Unsupported folder or playlist categories show a notice and return before any grouping is
    // done.
    if (selected == LocalAudioCategory.FOLDER && !library.foldersAvailable) {
        Text(
            if (chinese) "\u6b64\u8bbe\u5907\u4e0d\u5141\u8bb8\u5e94\u7528\u626b\u63cf\u6587\u4ef6\u5939\u3002" else "This device does not expose audio folders to apps.",
            color = Ink.muted,
        )
        return
    }
    if (selected == LocalAudioCategory.PLAYLIST && !library.playlistsAvailable) {
        Text(
            if (chinese) "\u6b64\u8bbe\u5907\u4e0d\u63d0\u4f9b\u7cfb\u7edf\u64ad\u653e\u5217\u8868\u3002" else "System playlists are unavailable on this device.",
            color = Ink.muted,
        )
        return
    }

    // Regrouping happens only when the library instance or the selected category changes.
    val groups = remember(library, selected) { library.groups(selected) }
    if (groups.isEmpty()) Text(if (chinese) "\u6ca1\u6709\u9879\u76ee\u3002" else "No items found.", color = Ink.muted)
    // Group names are map keys and so unique, which lets expanded identify exactly one group by
    // name.
    groups.forEach { (name, tracks) ->
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { expanded = if (expanded == name) null else name }
                .padding(vertical = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(name, color = Ink.navy, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("${tracks.size}  ${if (expanded == name) "⌃" else "⌄"}", color = Ink.muted)
        }
        if (expanded == name) {
            tracks.take(visibleRows).forEach { track ->
                val current = state.localPlayingTrack?.id == track.id && state.localIsPlaying
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, bottom = 8.dp)
                        .background(Ink.paper, RoundedCornerShape(10.dp))
                        .clickable { viewModel.toggleLocalPlayback(track, player) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // The number prefix appears only in the TRACK_NUMBER category and only for
                        // positive numbers, matching the sort in groups().
                        val prefix = if (selected == LocalAudioCategory.TRACK_NUMBER && track.trackNumber > 0) "${track.trackNumber}. " else ""
                        Text(prefix + track.title, color = Ink.navy, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // Joins only the non-blank parts of artist and album, giving an empty line
                        // when both are blank.
                        Text(listOf(track.artist, track.album).filter(String::isNotBlank).joinToString(" · "), color = Ink.muted, fontSize = 12.sp, maxLines = 1)
                    }
                    Icon(
                        listeningIcon(if (current) ListeningIcon.Pause else ListeningIcon.Play),
                        contentDescription = if (current) "Pause" else "Play",
                        modifier = Modifier.size(22.dp),
                        tint = Ink.forest,
                    )
                }
            }
        }
        // Each tap adds 100 rows; with 250 tracks the visible count goes 100, 200, 300, and the
        // button disappears once it reaches the track count.
        if (expanded == name && tracks.size > visibleRows) {
            TextButton(onClick = { visibleRows += 100 }) {
                Text(if (chinese) "\u663e\u793a\u66f4\u591a" else "Show more", color = Ink.forest)
            }
        }
    }
}
