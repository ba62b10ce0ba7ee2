/*
 * Models a book identifier as a scheme and value, defaulting to a random UUID, and picks the one
 * that serves as the book id.
 */
package io.documentnode.epub4kmp.domain

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
class Identifier(
    val scheme: String = Scheme.UUID,
    val value: String = Uuid.random().toString(),
) {
    var isBookId: Boolean = false

    interface Scheme {
        companion object {
            const val ISBN: String = "ISBN"
            const val UUID: String = "UUID"
            const val URL: String = "URL"
            const val URI: String = "URI"
        }
    }

    companion object {
        fun getBookIdIdentifier(identifiers: List<Identifier>): Identifier? {
            if (identifiers.isEmpty()) {
                return null
            }
            // Prefers the first identifier flagged isBookId; with none flagged it falls back to
            // the first in the list, so a non-empty list never yields null.
            var result = identifiers.find { it.isBookId }
            if (result == null) {
                result = identifiers.first()
            }
            return result
        }
    }
}
