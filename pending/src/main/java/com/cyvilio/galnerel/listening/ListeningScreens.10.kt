package com.cyvilio.galnerel.listening

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilio.galnerel.data.PodcastEpisode
import com.cyvilio.galnerel.data.PodcastShow
import com.cyvilio.galnerel.study.Ink
import com.cyvilio.galnerel.study.PaperCard

/*
 * This file is part of the listening screens. It shows the hero block for a
 * podcast show and the row for one episode, and uses these members declared
 * elsewhere in the same file:
 *
 *   @Composable fun PodcastArtwork(url: String, title: String, modifier: Modifier)
 *   @Composable fun episodeRowContent(model: ListeningViewModel, episode: PodcastEpisode, chinese: Boolean, state: ListeningState, player: PodcastPlayer, onDeleteDownload: (PodcastEpisode) -> Unit)
 */

@Composable
private fun ShowHero(
    show: PodcastShow,
    episodeCount: Int,
    followed: Boolean,
    chinese: Boolean,
    onToggleFollow: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        PodcastArtwork(show.artworkUrl, show.title, Modifier.size(128.dp))
        // The weight takes whatever width is left beside the fixed 128 dp artwork, so long titles
        // wrap instead of pushing the artwork off-screen.
        Column(Modifier.weight(1f).padding(start = 16.dp)) {
            Text(show.title, color = Ink.navy, fontSize = 23.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif)
            Text(show.author, color = Ink.muted, modifier = Modifier.padding(top = 5.dp))
            Text(show.genre, color = Ink.forest, fontSize = 12.sp, modifier = Modifier.padding(top = 5.dp))
            // Chinese takes no plural form. English adds "s" for every count except 1, so 0 gives
            // "0 episodes" and 1 gives "1 episode".
            Text(if (chinese) "$episodeCount 集" else "$episodeCount episode${if (episodeCount == 1) "" else "s"}", color = Ink.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 5.dp))
            OutlinedButton(onClick = onToggleFollow, modifier = Modifier.align(Alignment.End).padding(top = 8.dp)) {
                // One line keeps the button's height fixed when the label switches between
                // followed and not followed.
                Text(if (followed) (if (chinese) "已关注 ✓" else "Following ✓") else (if (chinese) "+ 关注" else "+ Follow"), maxLines = 1)
            }
        }
    }
    // A blank description is skipped entirely, so its 16 dp vertical padding leaves no empty gap.
    // The text is emitted next to the Row, not inside it, so it stacks below only when the caller
    // places this in a column.
    if (show.description.isNotBlank()) {
        Text(
            show.description, color = Ink.muted, lineHeight = 21.sp,
            modifier = Modifier.padding(vertical = 16.dp),
            maxLines = 6, overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun EpisodeRow(episode: PodcastEpisode, state: ListeningState, model: ListeningViewModel, player: PodcastPlayer, chinese: Boolean, onDeleteDownload: (PodcastEpisode) -> Unit) {
    // The 10 dp top padding spaces rows that are stacked one after another.
    PaperCard(modifier = Modifier.padding(top = 10.dp)) {
        episodeRowContent(model, episode, chinese, state, player, onDeleteDownload)
    }
}
