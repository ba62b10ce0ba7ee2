package com.cyvilio.galnerel.listening

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyvilio.galnerel.study.Ink

private fun seekValue(scrubValue: MutableState<Float?>): Float? = scrubValue.value

// Seeks to the scrubbed fraction of the episode, then clears the scrub value.
private fun commitSeek(
    scrubValue: MutableState<Float?>,
    model: ListeningViewModel,
    timing: PlaybackTiming,
    player: PodcastPlayer
) {
    // The scrub value is a fraction of the episode, so 0.25 of a 600_000 ms episode seeks to
    // 150_000 ms. A null value means no scrub is pending, and no seek happens.
    seekValue(scrubValue)?.let { model.seekTo((it * timing.durationMillis).toLong(), player) }
    // Cleared even when no seek ran.
    setSeekValue(scrubValue, null)
}

private fun playbackTime(milliseconds: Long): String {
    // Negative input clamps to zero and sub-second remainders are dropped. For example, 3_725_000
    // ms gives "1:02:05" and 65_000 ms gives "1:05"; minutes are zero-padded only when an hour
    // field is shown.
    val total = milliseconds.coerceAtLeast(0L) / 1_000L
    val hours = total / 3_600L
    val minutes = (total % 3_600L) / 60L
    val seconds = total % 60L
    return if (hours > 0L) {
        "$hours:${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
    } else {
        "$minutes:${seconds.toString().padStart(2, '0')}"
    }
}

/**
 * The when covers every enum entry, so adding a notice fails to compile until it has text.
 */
fun ListeningNotice.message(chinese: Boolean): String = when (this) {
    ListeningNotice.FOLLOWED -> if (chinese) "已关注播客" else "Podcast followed"
    ListeningNotice.UNFOLLOWED -> if (chinese) "已取消关注" else "Podcast unfollowed"
    ListeningNotice.SAVED -> if (chinese) "已保存单集" else "Episode saved"
    ListeningNotice.UNSAVED -> if (chinese) "已取消保存" else "Episode removed from Saved"
    ListeningNotice.DOWNLOAD_FINISHED -> if (chinese) "单集下载完成" else "Episode download complete"
    ListeningNotice.WIFI_REQUIRED -> if (chinese) "请连接 Wi-Fi 后再下载，或在个人资料中关闭“仅通过 Wi-Fi 下载”。" else "Connect to Wi-Fi to download, or turn off Wi-Fi only in Profile."
}

@Composable
private fun ListeningRootTabs(selectLocal: Boolean, zh: Boolean, onPodcast: () -> Unit, onLocal: () -> Unit) = Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
    // The selected tab is a filled forest button and the other is outlined with muted text. Equal
    // weights split the row in half.
    if (selectLocal) { OutlinedButton(onPodcast, Modifier.weight(1f)) { Text(if (zh) "播客" else "Podcast", color = Ink.muted) }; Button(onLocal, Modifier.weight(1f), colors = ButtonDefaults.buttonColors(Ink.forest, Ink.paper)) { Text(if (zh) "本地" else "Local") } }
    else { Button(onPodcast, Modifier.weight(1f), colors = ButtonDefaults.buttonColors(Ink.forest, Ink.paper)) { Text(if (zh) "播客" else "Podcast") }; OutlinedButton(onLocal, Modifier.weight(1f)) { Text(if (zh) "本地" else "Local", color = Ink.muted) } }
}
