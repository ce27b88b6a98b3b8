package ch.jalverix.companion.res

import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

/**
 * Callers pass only the part of the path after the package directory. For example,
 * "drawable/ic_bell.xml" resolves to
 * "composeResources/ch.jalverix.companion.res/drawable/ic_bell.xml".
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
object Res {
  /**
   * This function reads the bytes of a resource file with the given [path]
   * from the `composeResources` directory.
   *
   * Example:
   * `val bytes = Res.readBytes("drawable/example.png")`
   *
   * @param path The relative path of the resource file within the `composeResources` directory.
   * @return The content of the resource file as a [ByteArray].
   * @throws [MissingResourceException] if the file does not exist or cannot be found.
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/ch.jalverix.companion.res/$path")

  /**
   * This function returns a platform-specific or implementation-defined **URI** (Uniform Resource Identifier)
   * representing the location of a resource with the specified [path].
   *
   * This is useful when you need to reference assets by their URI-like path
   * instead of reading their bytes directly.
   *
   * Example:
   * ```kotlin
   * val uri = Res.getUri("drawable/example.png")
   * ```
   *
   * @param path The path of the resource file within the resource directory.
   * @return The URI representing the resource location as a [String].
   * @throws [MissingResourceException] if the file does not exist or cannot be found.
   */
  public fun getUri(path: String): String = getResourceUri("composeResources/ch.jalverix.companion.res/$path")

  /**
   * These objects are empty and exist only as receivers for extension accessors such as
   * Res.drawable.ic_bell. They hold no state.
   */
  public object array

  public object drawable

  public object font

  public object plurals

  public object string
}
