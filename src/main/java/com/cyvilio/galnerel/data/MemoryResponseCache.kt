/*
 * Caches loaded values in memory under string keys, each with its own time to live. All state is
 * one immutable Snapshot held in a MutableStateFlow and replaced only through compare-and-set
 * retry loops. clear and invalidateUserData bump the generation, and getOrLoad stores or returns a
 * result only if the generation it first saw is still current.
 */
package com.cyvilio.galnerel.data

import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow

class MemoryResponseCache(
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    private val state = MutableStateFlow(Snapshot())

    fun clear() {
        while (true) {
            val current = state.value
            // Drops every entry and bumps the generation, so loads already in flight neither store
            // nor return their results.
            if (state.compareAndSet(current, Snapshot(generation = current.generation + 1))) {
                break
            }
        }
    }

    fun invalidateUserData() {
        while (true) {
            val current = state.value
            val next = Snapshot(
                generation = current.generation + 1,
                entries = current.entries.filterValues { it.public },
            )
            if (state.compareAndSet(current, next)) break
        }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun <T> getOrLoad(
        key: String,
        isPublic: Boolean,
        ttlMillis: Long,
        load: suspend () -> T,
    ): T {
        var observation = state.value
        while (true) {
            val cached = observation.entries[key]
            // An entry at or past expiresAt counts as a miss.
            if (cached != null && cached.expiresAt > nowMillis()) return cached.value as T
            val loaded = load()
            // Only a String (two bytes per char) or a ByteArray gets a size. Anything else gets 0
            // and is never stored. A String of 1,500,000 chars (3,000,000 bytes, over the 2 MiB
            // cap) is also not stored.
            val bytes = when (val value = loaded) {
                is String -> value.length * 2
                is ByteArray -> value.size
                else -> 0
            }
            var sameGeneration = false
            while (true) {
                val current = state.value
                sameGeneration = current.generation == observation.generation
                var next = current
                if (sameGeneration && bytes != 0 && bytes <= MAX_ENTRY_BYTES) {
                    // Expired entries are dropped while the next map is built. Removing the key
                    // before putting it moves that key to the end of insertion order.
                    val active = current.entries.filterValues { it.expiresAt > nowMillis() }.toMutableMap()
                    active.remove(key)
                    active[key] = Entry(loaded as Any, nowMillis() + ttlMillis, bytes, isPublic)
                    // Evicts from the front, the earliest inserted, until both the 100-entry limit
                    // and the 12 MiB limit hold.
                    while (
                        active.size > MAX_ENTRIES ||
                        active.values.sumOf { it.bytes } > MAX_TOTAL_BYTES
                    ) {
                        active.remove(active.keys.first())
                    }
                    next = current.copy(entries = active)
                }
                if (state.compareAndSet(current, next)) break
            }
            // A clear or invalidation during the load makes the result stale, so look again.
            if (sameGeneration && state.value.generation == observation.generation) return loaded
            // Retries from the latest snapshot, which may already hold a value loaded by another
            // caller.
            observation = state.value
        }
    }

    private data class Entry(
        val value: Any,
        val expiresAt: Long,
        val bytes: Int,
        val public: Boolean,
    )

    private data class Snapshot(
        val generation: Long = 0,
        val entries: Map<String, Entry> = emptyMap(),
    )

    private companion object {
        const val MAX_ENTRIES = 100
        const val MAX_ENTRY_BYTES = 2 * 1024 * 1024
        const val MAX_TOTAL_BYTES = 12 * 1024 * 1024
    }
}
