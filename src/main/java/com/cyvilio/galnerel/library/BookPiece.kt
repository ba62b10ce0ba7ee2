/*
 * Sealed type splitting content into text pieces or pictures with optional alt text.
 */
package com.cyvilio.galnerel.library

sealed interface BookPiece {
    data class Words(val text: String) : BookPiece
    data class Picture(val src: String, val alt: String?) : BookPiece
}
