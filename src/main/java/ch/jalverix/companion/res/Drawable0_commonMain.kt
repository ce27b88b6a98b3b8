/*
 * Declares a lazily built handle for each of five vector icons as extensions on Res.drawable, plus
 * a collector that copies them into a caller's map by file name. Each handle pairs a
 * "drawable:"-prefixed id with one path under the shared directory prefix.
 */
package ch.jalverix.companion.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * All five item paths are built from this prefix, so changing it moves every lookup.
 */
private const val MD: String = "composeResources/ch.jalverix.companion.res/"

@OptIn(InternalResourceApi::class)
internal val Res.drawable.ic_agenda: DrawableResource by
  lazy {
    // An empty qualifier set makes this the only, default variant, chosen whatever the locale,
    // theme or density.
    DrawableResource(
      "drawable:ic_agenda",
      setOf(
        ResourceItem(setOf(),
      "${MD}drawable/ic_agenda.xml", -1, -1),
      )
    )
  }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.ic_bell: DrawableResource by
  lazy {
    DrawableResource(
      "drawable:ic_bell",
      setOf(
        ResourceItem(setOf(),
      "${MD}drawable/ic_bell.xml", -1, -1),
      )
    )
  }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.ic_chat: DrawableResource by
  lazy {
    DrawableResource(
      "drawable:ic_chat",
      setOf(
        ResourceItem(setOf(),
      "${MD}drawable/ic_chat.xml", -1, -1),
      )
    )
  }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.ic_mail: DrawableResource by
  lazy {
    DrawableResource(
      "drawable:ic_mail",
      setOf(
        ResourceItem(setOf(),
      "${MD}drawable/ic_mail.xml", -1, -1),
      )
    )
  }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.ic_tasks: DrawableResource by
  lazy {
    DrawableResource(
      "drawable:ic_tasks",
      setOf(
        ResourceItem(setOf(),
      "${MD}drawable/ic_tasks.xml", -1, -1),
      )
    )
  }

/**
 * Keys drop the "drawable:" id prefix; since put replaces, a duplicate name would keep only the
 * last handle.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("ic_agenda", Res.drawable.ic_agenda)
  map.put("ic_bell", Res.drawable.ic_bell)
  map.put("ic_chat", Res.drawable.ic_chat)
  map.put("ic_mail", Res.drawable.ic_mail)
  map.put("ic_tasks", Res.drawable.ic_tasks)
}
