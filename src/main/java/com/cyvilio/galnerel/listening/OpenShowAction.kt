package com.cyvilio.galnerel.listening

import com.cyvilio.galnerel.data.PodcastShow

/**
 * Passes the chosen show unchanged to openShow, like the other OpenShowAction classes.
 */
private class OpenShowAction2(
  private val viewModel: ListeningViewModel,
) : (PodcastShow) -> Unit {
  override fun invoke(show: PodcastShow) {
    viewModel.openShow(show)
  }
}
