/*
 * Orders podcast episodes newest first by comparing their publishedAt values with the arguments
 * swapped.
 */
package com.cyvilio.galnerel.data

private class PodcastEpisodeDescendingComparator : Comparator<PodcastEpisode> {
    override fun compare(
        a: PodcastEpisode,
        b: PodcastEpisode,
    ): Int {
        return compareValues(b.publishedAt, a.publishedAt)
    }
}
