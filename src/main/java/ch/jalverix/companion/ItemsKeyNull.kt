/*
 * Key function that ignores its item and always returns null.
 */
package ch.jalverix.companion

import kotlinx.serialization.json.JsonObject

object ItemsKeyNull : (JsonObject) -> Nothing? {
    override fun invoke(item: JsonObject): Nothing? = null
}
