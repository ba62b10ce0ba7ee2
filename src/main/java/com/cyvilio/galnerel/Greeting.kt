/*
 * Builds a greeting that names the current platform, which is resolved once at construction.
 */
package com.cyvilio.galnerel

class Greeting {
    private val platform = getPlatform()

    fun greet(): String {
        return sayHello(platform.name)
    }
}
