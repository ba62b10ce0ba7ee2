/*
 * Content type function that returns null for every item given.
 */
package com.cyvilio.galnerel.library

internal object BookReaderDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
