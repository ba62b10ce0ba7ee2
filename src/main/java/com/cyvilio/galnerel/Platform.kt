/*
 * Defines a contract whose implementers supply one read-only name string.
 */
package com.cyvilio.galnerel

interface Platform {
    val name: String
}
