/*
 * Turns a path relative to this module's resource folder into bytes or a URI by prefixing that
 * folder and calling the Compose resources library, whose internal API the file-level opt-in
 * unlocks.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package com.cyvilio.galnerel.study.generated.resources

import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

public object Res {

  public object drawable

  public object string

  public object plurals

  public object array

  public object font

  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/com.cyvilio.galnerel.study.generated.resources/" + path)

  public fun getUri(path: String): String =
      getResourceUri("composeResources/com.cyvilio.galnerel.study.generated.resources/" + path)
}
