/*
 * Returns the key that key computes for the item at index.
 */
package com.cyvilio.galnerel.library

internal class LibraryKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
