/*
 * Turns a per-item content-type lambda into an index lookup over the captured item list.
 */
package ch.jalverix.companion

import kotlinx.serialization.json.JsonObject

class ItemContentTypeFunction(
    private val contentType: (JsonObject) -> Any?,
    private val items: List<JsonObject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
