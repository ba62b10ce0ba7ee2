/*
 * Key function that returns null whatever item it is given.
 */
package com.cyvilio.galnerel.library

internal object BookReaderDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
