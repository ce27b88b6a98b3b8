/*
 * Holds one shared, empty row lambda, reused as the same instance everywhere.
 */
package ch.jalverix.companion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object UiSingletons {

    // Empty row content.
    internal val emptyRow: @Composable RowScope.() -> Unit = {
    }
}
