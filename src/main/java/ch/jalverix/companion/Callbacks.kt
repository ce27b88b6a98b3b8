/*
 * Groups handlers for slot taps, event open and move, hour and day changes.
 */
package ch.jalverix.companion

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate

internal class Callbacks(
    val slot: (Instant) -> Unit,
    val open: (Ev) -> Unit,
    val moved: (Ev, Instant) -> Unit,
    val hour: (Float) -> Unit,
    val day: (LocalDate) -> Unit,
)
