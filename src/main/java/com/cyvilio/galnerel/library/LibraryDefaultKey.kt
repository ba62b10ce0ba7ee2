/*
 * Key function returning null for any item it is given.
 */
package com.cyvilio.galnerel.library

internal object LibraryDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
