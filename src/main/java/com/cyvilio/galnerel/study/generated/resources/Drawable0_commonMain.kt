/*
 * Declares the app icon as a drawable resource on Res.drawable. It is created lazily on first use
 * and has one PNG under the package's resource folder.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package com.cyvilio.galnerel.study.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * The same folder prefix that Res.readBytes and Res.getUri prepend.
 */
private const val MD: String = "composeResources/com.cyvilio.galnerel.study.generated.resources/"

public val Res.drawable.galnerel_app_icon: DrawableResource by lazy { DrawableResource("drawable:galnerel_app_icon", setOf(
      ResourceItem(emptySet(), "${MD}drawable/galnerel_app_icon.png", -1, -1),
    )) }
