/*
 * Orders map entries by the size of their track lists, largest first.
 */
package com.cyvilio.galnerel.listening

class EntrySizeDescendingComparator<T> : Comparator<Map.Entry<T, List<LocalAudioTrack>>> {
    /**
     * Swapped arguments reverse the order: sizes 5 and 2 give compareValues(2, 5), which is
     * negative.
     */
    override fun compare(
        first: Map.Entry<T, List<LocalAudioTrack>>,
        second: Map.Entry<T, List<LocalAudioTrack>>,
    ): Int = compareValues(second.value.size, first.value.size)
}
