package com.cyvilio.galnerel.listening

import com.cyvilio.galnerel.data.PodcastShow

/**
 * Passes the chosen show unchanged to openShow, as a (PodcastShow) -> Unit callback.
 */
private class OpenShowAction(
  private val viewModel: ListeningViewModel,
) : (PodcastShow) -> Unit {
  override fun invoke(show: PodcastShow) {
    viewModel.openShow(show)
  }
}
