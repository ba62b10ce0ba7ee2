/*
 * Keeps session values in a plain map for the life of the instance, and a null put deletes the
 * key.
 */
package com.cyvilio.galnerel.data

class MemorySessionStore : SessionStore {
    private val values = mutableMapOf<String, String>()

    override fun get(key: String): String? = values[key]

    override fun put(key: String, value: String?) {
        if (value == null) values.remove(key) else values[key] = value
    }
}
