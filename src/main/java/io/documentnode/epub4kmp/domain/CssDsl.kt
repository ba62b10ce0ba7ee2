package io.documentnode.epub4kmp.domain

/** Limits implicit receivers for CSS builder DSLs. */
@DslMarker
@Retention(AnnotationRetention.RUNTIME)
annotation class CssDsl
