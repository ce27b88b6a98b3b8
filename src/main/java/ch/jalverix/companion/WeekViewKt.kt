package ch.jalverix.companion

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

/**
 * Suspends until the next pointer event, using the default Main pass.
 */
private suspend fun AwaitPointerEventScope.awaitEvent(): PointerEvent =
  awaitPointerEvent()
