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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilio.galnerel.data.PodcastShow
import com.cyvilio.galnerel.study.Ink

// Lays out podcast channels as tall cards in two or four columns, or as full-width rows on mobile.
@Composable
private fun ChannelGrid(
    channels: List<Map.Entry<String, List<PodcastShow>>>,
    wide: Boolean,
    mobile: Boolean,
    chinese: Boolean,
    onOpen: (String) -> Unit,
) {
    val perRow = if (wide) 4 else 2
    if (mobile) {
        channels.forEach { (channel, shelf) ->
            val open = remember(channel, onOpen) { { onOpen(channel) } }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Ink.paper)
                    .border(1.dp, Ink.hairline, RoundedCornerShape(16.dp))
                    .clickable(onClick = open)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An empty shelf yields null, and the artwork then gets an empty URL along with
                // the channel name.
                val show = shelf.firstOrNull()
                PodcastArtwork(show?.artworkUrl ?: "", channel, Modifier.size(52.dp))
                // Weight gives this column the width left between artwork and chevron, so long
                // names ellipsize instead of pushing the chevron off the row.
                Column(Modifier.weight(1f).padding(start = 14.dp)) {
                    Text(
                        channel,
                        color = Ink.navy,
                        fontSize = 18.sp,
                        fontFamily = FontFamily.Serif,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The English label is singular only for exactly 1, so 0 reads "0 podcasts".
                    // The Chinese label has no plural form.
                    Text(
                        if (chinese) "${shelf.size} 个播客" else "${shelf.size} ${if (shelf.size == 1) "podcast" else "podcasts"}",
                        color = Ink.muted,
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
                Icon(listeningIcon(ListeningIcon.Chevron), null, Modifier.size(20.dp), tint = Ink.muted)
            }
        }
        // Mobile stops here so the grid below is never drawn as well.
        return
    }
    // Each chunk becomes one row, so five channels at two per row give rows of 2, 2 and 1, and the
    // last row gets one padding spacer.
    channels.chunked(perRow).forEach { rowChannels ->
        Row(
            Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The click lambda is remembered per channel and onOpen, so recomposition hands
            // clickable the same instance unless either changes.
            rowChannels.forEach { (channel, shelf) ->
                val open = remember(channel, onOpen) { { onOpen(channel) } }
                // The fixed 164dp height keeps cards in a row level, and titles are capped at two
                // lines so they fit inside it.
                Column(
                    Modifier
                        .weight(1f)
                        .height(164.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Ink.paper)
                        .border(1.dp, Ink.hairline, RoundedCornerShape(16.dp))
                        .clickable(onClick = open)
                        .padding(14.dp),
                ) {
                    val show = shelf.firstOrNull()
                    PodcastArtwork(show?.artworkUrl ?: "", channel, Modifier.size(52.dp))
                    Spacer(Modifier.height(10.dp))
                    Text(
                        channel,
                        color = Ink.navy,
                        fontSize = 17.sp,
                        fontFamily = FontFamily.Serif,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        if (chinese) "${shelf.size} 个播客" else "${shelf.size} ${if (shelf.size == 1) "podcast" else "podcasts"}",
                        color = Ink.muted,
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
            }
            // Pad a short last row so its cards keep the same width as full rows.
            repeat(perRow - rowChannels.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
