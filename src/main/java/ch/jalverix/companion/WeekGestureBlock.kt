/*
 * Turns one touch sequence, from first down until every finger is up, into a week-view action by
 * mutating the shared WeekState and, on release, calling the matching Callbacks entry. A small
 * integer mode, axis, decides which branch each pointer event takes. Before the slop is crossed, a
 * long-press timeout races the next event. findEvent hit-tests the touch against event rectangles
 * from rectOf and skips whichever event WeekState marks as dragging.
 */
package ch.jalverix.companion

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Density
import kotlinx.datetime.LocalDate
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.math.roundToInt

/**
 * state is written to directly during the gesture, while cur and callbacks are State holders whose
 * values are read once at touch-down.
 */
internal class WeekGestureBlock(
    private val state: WeekState,
    private val haptic: HapticFeedback,
    private val cur: State<Triple<LocalDate, List<Ev>, Map<Ev, Pair<Int, Int>>>>,
    private val callbacks: State<Callbacks>,
    private val density: Density,
) {
    // one gesture per touch-down. horizontal pan moves the days, vertical scrolls the hours,
    // two fingers zoom the hour height, a long press on an editable event drags it,
    // a plain tap opens the event — or on empty space hands back the tapped time as a slot.
    suspend fun AwaitPointerEventScope.invoke() {
        val down = awaitFirstDown(requireUnconsumed = false)
        // The pivot, events and lanes are taken as a snapshot here, so content updates during the
        // gesture are not seen until the next touch; geo reads state.span afresh on every call.
        val (pivot, evs, lanes) = cur.value
        val geo: () -> Geo = { Geo(pivot, state.span, state) }
        val cb = callbacks.value
        // Any running settle or fling is stopped before panX and scrollY are captured, so the new
        // drag starts from a still position.
        state.finishSettle()
        state.stopFling()
        val origin = down.position
        val startPan = state.panX
        val startScroll = state.scrollY
        val tracker = VelocityTracker()
        tracker.addPosition(down.uptimeMillis, origin)
        val touchSlop = viewConfiguration.touchSlop
        val lpDeadline = down.uptimeMillis + viewConfiguration.longPressTimeoutMillis
        var lastMs = down.uptimeMillis
        var lpDone = false
        var axis = 0 // 0 none · 1 day pan · 2 hours scroll · 3 drag · 4 pinch
        var grabOff = 0
        var prevPinchDist = 0f

        while (true) {
            var ev: PointerEvent? = null
            if (axis == 0 && !lpDone) {
                // The wait is the time left until the long-press deadline, counted from the last
                // event's uptime. For example, a down at 1000 ms with a 500 ms timeout and a last
                // event at 1300 ms waits 200 ms; coerceAtLeast keeps the timeout from reaching
                // zero.
                withTimeoutOrNull((lpDeadline - lastMs).coerceAtLeast(1L)) {
                    ev = awaitPointerEvent()
                }
            } else {
                ev = awaitPointerEvent()
            }
            val e = ev
            if (e == null) {
                // still pressed: a long press on an editable event launches the drag
                lpDone = true
                val hit = findEvent(evs, state, geo, lanes, this@WeekGestureBlock.density, origin)
                if (hit != null && hit.editable) {
                    val local = T.local(hit.start)
                    // Minutes between the event's start and the touched time. With hourPx 60,
                    // origin.y 90, scrollY 0 and a start at 1:00, that is 90 − 60 = 30, which is
                    // then passed to every later timeAt call of this drag.
                    val grabMin = (origin.y + state.scrollY) / state.hourPx * 60 -
                        (local.hour * 60 + local.minute)
                    grabOff = grabMin.roundToInt()
                    state.dragging = hit
                    state.dragStart = timeAt(state, geo(), origin, grabOff)
                    axis = 3
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                }
                continue
            }
            val changes = e.changes.filter { it.pressed }
            e.changes.firstOrNull()?.let { lastMs = it.uptimeMillis }
            if (changes.size >= 2 && axis != 3) {
                // second finger → pinch switches to zoom and keeps the pair's midpoint anchored
                val p0 = changes[0].position
                val p1 = changes[1].position
                val dist = sqrt(
                    (p0.x - p1.x) * (p0.x - p1.x) + (p0.y - p1.y) * (p0.y - p1.y),
                )
                if (axis != 4) {
                    axis = 4
                    prevPinchDist = dist
                } else if (prevPinchDist > 0f) {
                    val oldHour = state.hourDp
                    // The zoom scales with the ratio of finger distances; a distance going from
                    // 200 to 300 turns 60 into 90, limited to 32–160.
                    val newHour = (oldHour * dist / prevPinchDist).coerceIn(32f, 160f)
                    if (newHour != oldHour) {
                        val midY = (p0.y + p1.y) / 2
                        val anchor = state.scrollY + midY // hour content under the fingers
                        state.hourDp = newHour
                        // With scrollY 100 and midY 200 the anchor is 300; a zoom from 60 to 90
                        // gives 450 − 200 = 250, keeping the same hour under the fingers.
                        state.scrollY = (anchor * newHour / oldHour - midY)
                            .coerceIn(0f, state.maxScroll())
                    }
                    prevPinchDist = dist
                }
                e.changes.forEach { it.consume() }
            } else if (changes.isEmpty()) {
                // all fingers lifted
                if (axis == 1) {
                    state.settle(tracker.calculateVelocity().x)
                } else if (axis == 2) {
                    // The velocity is negated because the content scrolls opposite to the finger's
                    // movement.
                    state.fling(-tracker.calculateVelocity().y)
                } else if (axis == 3) {
                    val moved = state.dragging
                    val target = state.dragStart
                    state.dragging = null
                    state.dragStart = null
                    // No move is reported when the drop time equals the original start.
                    if (moved != null && target != null && target != moved.start) {
                        cb.moved(moved, target)
                    }
                } else if (axis == 4) {
                    // a day pan that turned into a pinch settles too.
                    if (state.panX != 0f) state.settle(0f)
                    cb.hour(state.hourDp)
                } else if (!lpDone) {
                    // a plain tap, before the long press had a chance to fire
                    val tapped = findEvent(evs, state, geo, lanes, this@WeekGestureBlock.density, origin)
                    if (tapped != null) {
                        cb.open(tapped)
                    } else {
                        timeAt(state, geo(), origin)?.let { cb.slot(it) }
                    }
                }
                break
            } else if (axis != 4) {
                // The first finger is followed while it stays down; otherwise the first pressed
                // pointer is used.
                val change = changes.firstOrNull { it.id == down.id } ?: changes.first()
                tracker.addPosition(change.uptimeMillis, change.position)
                val dx = change.position.x - origin.x
                val dy = change.position.y - origin.y
                if (axis == 0) {
                    // The axis locks once: a move of dx 10 and dy 3 with a slop of 8 picks the day
                    // pan and never changes afterwards.
                    if (abs(dx) > touchSlop && abs(dx) > abs(dy)) axis = 1
                    else if (abs(dy) > touchSlop) axis = 2
                }
                when (axis) {
                    1 -> state.panX = dx + startPan
                    2 -> state.scrollY = (startScroll - dy).coerceIn(0f, state.maxScroll())
                    3 -> state.dragStart =
                        timeAt(state, geo(), change.position, grabOff)
                }
                // Events stay unconsumed until an axis is chosen, so touches under the slop are
                // left for other handlers.
                if (axis != 0) change.consume()
            }
        }
    }
}

// the topmost event whose block contains the touch point, skipping the event being dragged.
private fun findEvent(
    evs: List<Ev>,
    state: WeekState,
    geo: () -> Geo,
    lanes: Map<Ev, Pair<Int, Int>>,
    density: Density,
    p: Offset,
): Ev? {
    // Events are compared by identity, and the reversed scan finds later list entries first.
    val pool = evs.filter { it !== state.dragging }
    return pool.asReversed()
        .firstOrNull { rectOf(state, density, geo(), it, lanes).contains(p) }
}
