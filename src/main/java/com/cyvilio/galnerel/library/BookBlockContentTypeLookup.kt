/*
 * Returns the content type computed for the item at a list index.
 */
package com.cyvilio.galnerel.library

internal class BookBlockContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
