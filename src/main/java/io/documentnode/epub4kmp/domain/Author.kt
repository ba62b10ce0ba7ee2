/*
 * Holds an author's name and relator role; setRole replaces the role, using AUTHOR when the code
 * lookup returns null.
 */
package io.documentnode.epub4kmp.domain

data class Author(
    val firstname: String = "",
    val lastname: String = "",
    var relator: Relator = Relator.AUTHOR,
) {
    fun setRole(code: String?): Relator {
        relator = Relator.byCode(code) ?: Relator.AUTHOR
        return relator
    }
}
