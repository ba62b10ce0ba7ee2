/*
 * Checks MemoryResponseCache with a hand-driven clock: values live until their age reaches the
 * TTL, and invalidating user data reloads only non-public entries.
 */
package com.cyvilio.galnerel.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class MemoryResponseCacheTest {
    @Test
    fun entriesLiveForTheirTtlAndUserDataIsDroppedOnInvalidation() = runBlocking {
        var now = 0L
        var loads = 0
        val cache = MemoryResponseCache { now }
        suspend fun read(key: String, public: Boolean) = cache.getOrLoad(key, public, 1_000L) { loads++; "value $loads" }
        assertEquals("value 1", read("a", false))
        now = 999
        assertEquals("value 1", read("a", false))
        // Loaded at 0 with a 1,000 ms lifetime, the entry is still served at 999 but counts as
        // expired at exactly 1,000, so the loader runs again.
        now = 1_000
        assertEquals("value 2", read("a", false))
        assertEquals("value 3", read("b", true))
        cache.invalidateUserData()
        assertEquals("value 3", read("b", true))
        assertEquals("value 4", read("a", false))
    }
}
