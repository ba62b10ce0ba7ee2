package com.cyvilio.galnerel.listening

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilio.galnerel.study.Ink

/**
 * List order is display order. Each string is also the value passed to onOpen.
 */
private val categories = listOf(
    "News", "Education", "Technology", "Business",
    "Science", "History", "Arts", "Comedy",
    "Health & Fitness", "Society & Culture", "Sports", "True Crime"
)

// Lays out the category tiles one per line on mobile, otherwise in rows of two or four.
@Composable
private fun CategoryGrid(wide: Boolean, mobile: Boolean, onOpen: (String) -> Unit) {
    if (mobile) {
        categories.forEach { category ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
                    .clip(RoundedCornerShape(16.dp)).background(Ink.paper)
                    .border(1.dp, Ink.hairline, RoundedCornerShape(16.dp))
                    .clickable { onOpen(category) }.padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier.size(48.dp).background(Ink.mist, RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center
                ) { Text(categorySymbol(category), fontSize = 25.sp) }
                // The weight makes the name take the leftover width, which pushes the chevron to
                // the row's end.
                Text(
                    category, color = Ink.navy, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Serif, modifier = Modifier.weight(1f).padding(start = 14.dp)
                )
                Icon(
                    listeningIcon(ListeningIcon.Chevron), null,
                    tint = Ink.muted, modifier = Modifier.size(20.dp)
                )
            }
        }
        // Stops here so the tile rows below are not drawn after the list.
        return
    }
    // The wide flag only matters off mobile, because the mobile check above wins.
    val perRow = if (wide) 4 else 2
    categories.chunked(perRow).forEach { row ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            row.forEach { category ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .height(142.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Ink.paper)
                        .border(1.dp, Ink.hairline, RoundedCornerShape(16.dp))
                        .clickable { onOpen(category) }.padding(14.dp)
                ) {
                    Box(
                        modifier = Modifier.size(48.dp).background(Ink.mist, RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center
                    ) { Text(categorySymbol(category), fontSize = 25.sp) }
                    Spacer(Modifier.height(12.dp))
                    // Names are capped at two lines with an ellipsis so they fit the fixed 142dp
                    // tile height.
                    Text(
                        category, color = Ink.navy, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Serif, maxLines = 2, overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // Fills a short last row with weighted spacers so its tiles keep the width of tiles in
            // full rows. For example, 10 categories in rows of 4 leave 2 in the last row, which
            // get 2 spacers. With the 12 categories here, every row is full at both 2 and 4 per
            // row.
            repeat(perRow - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
