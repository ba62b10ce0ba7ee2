/*
 * Null-tolerant collection helpers, where a null argument behaves like an empty collection.
 */
package io.documentnode.epub4kmp.util

/** Collection helpers. */
object CollectionUtil {

	fun <T> first(list: List<T>?): T? = list?.firstOrNull()

	fun isEmpty(collection: Collection<*>?): Boolean = collection == null || collection.isEmpty()
}
