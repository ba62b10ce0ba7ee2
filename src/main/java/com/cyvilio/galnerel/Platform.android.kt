/*
 * Supplies the Android Platform implementation.
 */
package com.cyvilio.galnerel

fun getPlatform(): Platform = AndroidPlatform()
