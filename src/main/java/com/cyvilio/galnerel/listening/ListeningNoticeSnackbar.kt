/*
 * Shows a listening notice in a snackbar, with text and button label chosen by the chinese flag.
 */
package com.cyvilio.galnerel.listening

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

internal class ListeningNoticeSnackbar(
  private val snackbarHostState: SnackbarHostState,
  private val chinese: Boolean,
) {
  suspend operator fun invoke(notice: ListeningNotice) {
    // Only WIFI_REQUIRED gets a button and Indefinite duration, so it stays until dismissed; other
    // notices show briefly.
    val blocking = notice == ListeningNotice.WIFI_REQUIRED
    snackbarHostState.showSnackbar(
      message = notice.message(chinese),
      actionLabel = if (blocking) if (chinese) "确定" else "OK" else null,
      duration = if (blocking) SnackbarDuration.Indefinite else SnackbarDuration.Short,
    )
  }
}
