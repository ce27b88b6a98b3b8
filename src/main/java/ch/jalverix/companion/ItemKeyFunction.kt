/*
 * Maps an index to its item's key through the captured list and key lambda.
 */
package ch.jalverix.companion

import kotlinx.serialization.json.JsonObject

class ItemKeyFunction(
    private val key: (JsonObject) -> Any,
    private val items: List<JsonObject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
