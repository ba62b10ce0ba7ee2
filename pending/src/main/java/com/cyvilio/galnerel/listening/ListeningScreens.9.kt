package com.cyvilio.galnerel.listening

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilio.galnerel.data.PodcastShow
import com.cyvilio.galnerel.study.Ink

// Draws the podcast shows as a grid of cards; a short last row is padded with empty cells.
@Composable
private fun ShowGrid(
    shows: List<PodcastShow>,
    wide: Boolean,
    onOpen: (PodcastShow) -> Unit,
) {
    val columns = if (wide) 4 else 2
    // An empty list draws no rows at all.
    shows.chunked(columns).forEach { row ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            row.forEach { show ->
                Column(modifier = Modifier.weight(1f).clickable { onOpen(show) }) {
                    // A 1:1 aspect ratio keeps every card's artwork square.
                    PodcastArtwork(show.artworkUrl, show.title, Modifier.fillMaxWidth().aspectRatio(1f))
                    Text(
                        show.title,
                        modifier = Modifier.padding(top = 7.dp),
                        color = Ink.navy,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        show.author,
                        color = Ink.muted,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Each spacer takes the same weight as a card, so cards in a short last row keep the
            // width of full rows instead of stretching. For example, 5 shows with 2 columns give
            // rows of 2, 2 and 1, and the last row gets one spacer.
            repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
