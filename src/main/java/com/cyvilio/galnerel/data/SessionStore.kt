package com.cyvilio.galnerel.data

/**
 * get returns a nullable value, so callers must handle a key with nothing stored.
 */
interface SessionStore {
    /**
     * Returns the value stored under the given key.
     */
    fun get(key: String): String?

    /**
     * Stores a value under the given key; a null value removes it.
     */
    fun put(key: String, value: String?)
}
