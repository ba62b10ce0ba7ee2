/*
 * Declares the single drawable resource and a collector that registers it by name for the
 * all-drawables map.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package galnerel.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/galnerel.shared.generated.resources/"

/**
 * The id carries a "drawable:" prefix, and its one item has no qualifiers and points at the XML
 * file under the shared prefix.
 */
public val Res.drawable.compose_multiplatform: DrawableResource by lazy { DrawableResource("drawable:compose_multiplatform", setOf(
      ResourceItem(emptySet(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
    )) }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The map key leaves out the "drawable:" prefix used in the id.
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
}
