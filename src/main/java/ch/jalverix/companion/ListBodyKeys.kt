/*
 * Turns a list index into its item's key through the given function; out-of-range indexes throw.
 */
package ch.jalverix.companion

import kotlinx.serialization.json.JsonObject

internal class ListBodyKeys(private val key: (JsonObject) -> Any, private val items: List<JsonObject>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
