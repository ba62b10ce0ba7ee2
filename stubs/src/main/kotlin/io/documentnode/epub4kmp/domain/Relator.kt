// Stand-in for epub4kmp's Relator, which no registry here serves: the MARC relator codes an
// author's role may carry, with only the members the tree's Author calls.
package io.documentnode.epub4kmp.domain

enum class Relator(val code: String) {
    AUTHOR("aut"),
    EDITOR("edt"),
    ILLUSTRATOR("ill"),
    TRANSLATOR("trl");

    companion object {
        fun byCode(code: String?): Relator? = entries.firstOrNull { it.code.equals(code, ignoreCase = true) }
    }
}

/** Gives a resource's bytes on demand. */
interface LazyResourceProvider {
    fun getResourceBytes(href: String): ByteArray
}
