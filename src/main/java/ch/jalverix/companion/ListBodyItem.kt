/*
 * Renders the item at the given index with the supplied row composable; out-of-range indexes
 * throw.
 */
package ch.jalverix.companion

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonObject

@Composable
fun LazyItemScope.ListBodyItem(
    items: List<JsonObject>,
    index: Int,
    row: @Composable (JsonObject) -> Unit
) {
    row(items[index])
}
