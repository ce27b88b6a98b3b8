package ch.jalverix.companion

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlinx.datetime.LocalDate

// Single pointer gesture per touch-down (awaitEachGesture). Horizontal pan moves the days,
// vertical pan scrolls the hours, two fingers zoom the hour height, a long press on an
// editable event starts a drag of that event, a plain tap on an event opens it, while a tap
// on empty space is handed back as a time slot.
internal class WeekPointerHandler(
    private val state: WeekState,
    private val haptic: HapticFeedback,
    private val cur: State<Triple<LocalDate, List<Ev>, Map<Ev, Pair<Int, Int>>>>,
    private val callbacks: State<Callbacks>,
    private val density: Density,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture waits for every pointer to lift before starting the next gesture.
        awaitEachGesture {
            // a fresh block per gesture so axis, slop and long-press state restart from zero.
            WeekGestureBlock(state, haptic, cur, callbacks, this@WeekPointerHandler.density).run { invoke() }
        }
    }
}
