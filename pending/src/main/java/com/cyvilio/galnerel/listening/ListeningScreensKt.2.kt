package com.cyvilio.galnerel.listening

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilio.galnerel.study.Ink

// Indeterminate bar and a KB count while the total size is unknown, otherwise a percentage.
@Composable
private fun DownloadStatus(
    progress: DownloadProgress,
    chinese: Boolean,
    modifier: Modifier = Modifier
) {
    // A total of zero or less counts as unknown, so the fraction and percent below never divide by
    // zero.
    val total = progress.totalBytes?.takeIf { it > 0L }

    Column(
        modifier = modifier.padding(top = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (total == null) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp),
                color = Ink.forest
            )
        } else {
            // Clamped because received bytes can run past the reported total.
            val fraction = remember(progress, total) {
                { (progress.receivedBytes.toFloat() / total.toFloat()).coerceIn(0f, 1f) }
            }
            LinearProgressIndicator(
                progress = fraction,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp),
                color = Ink.forest
            )
        }

        val label = if (total == null) {
            // Integer division rounds down, so anything under 1024 bytes shows "0 KB".
            val received = progress.receivedBytes / 1024L
            "$received KB"
        } else {
            // Truncates, for example 1023 of 2048 bytes gives 49%, and it is capped at 100 like
            // the bar.
            val percent = (progress.receivedBytes * 100L / total).coerceIn(0L, 100L)
            "$percent%"
        }
        Text(
            text = "$label ${if (chinese) "已下载" else "downloaded"}",
            color = Ink.muted,
            fontSize = 10.sp,
            maxLines = 1
        )
    }
}
