package ch.jalverix.companion

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FloatExponentialDecaySpec
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/** Shared horizontal-pan and vertical-scroll state driven by gestures.
 *
 * @property span   navigation page size in days (7 = week view).
 * @property onShift called with the number of days to shift once a pan has settled.
 */
class WeekState(hourDp: Float) {
    /** Horizontal pan offset (px). */
    var panX by mutableFloatStateOf(0f)
    /** Vertical scroll offset (px). */
    var scrollY by mutableFloatStateOf(0f)
    /** Zoom: size of one hour in dp. */
    var hourDp by mutableFloatStateOf(hourDp)

    /** Event being drag-rescheduled. */
    var dragging by mutableStateOf<Ev?>(null)
    /** Start instant while rescheduling by drag, for a live label. */
    var dragStart by mutableStateOf<Instant?>(null)

    internal var scope: CoroutineScope? = null

    internal var scrolled = false

    internal var density = 1f
    internal var widthPx = 0f
    internal var viewH = 0f
    internal var span = 7
    internal var onShift: (Int) -> Unit = {}
    private var settle: Job? = null
    private var settleDays = 0
    private var fling: Job? = null

    val gutter get() = 52 * density
    /**
     * Kept at least 1px so a zero width before layout cannot divide by zero.
     */
    val dayWidth get() = ((widthPx - gutter) / span).coerceAtLeast(1f)
    val hourPx get() = hourDp * density
    fun maxScroll() = max(0f, 24 * hourPx - viewH)

    /** moves one page in direction [dir] with a short slide */
    fun page(dir: Int) { val days = dir * span; animatePan(-days * dayWidth, days) }

    /** settle to the next/current/prev page; whole-week flips in week view */
    internal fun settle(vx: Float) {
        val dayW = dayWidth
        val flick = abs(vx) > 600 * density
        // Week view flips a whole week on a flick or a pan past a quarter of the width, e.g. 175px
        // when dayW is 100; otherwise it snaps back.
        val days = if (span == 7) (if (flick) { if (vx < 0) 1 else -1 } else if (abs(panX) > span * dayW / 4) { if (panX < 0) 1 else -1 } else 0) * 7
        else { var d = (-panX / dayW).roundToInt(); if (flick && d == 0) d = if (vx < 0) 1 else -1; d }
        animatePan(-days * dayW, days)
    }

    private fun animatePan(target: Float, days: Int) {
        // Applies any pending shift and resets panX first, so the new target is measured from the
        // current page and an earlier shift is never lost.
        finishSettle() // resolve any in-flight settle to a clean panX=0 first
        // 180ms plus up to 120ms per screen width travelled, e.g. a full width takes 300ms.
        val ms = (180 + abs(target - panX) / widthPx.coerceAtLeast(1f) * 120).toInt()
        settleDays = days
        val s = scope
        // Without a scope the shift is applied at once, with no slide.
        if (s == null) { complete(days); return }
        settle = s.launch {
            animate(panX, target, animationSpec = tween(ms, easing = Decelerate)) { v, _ -> panX = v }
            settle = null
            complete(days)
        }
    }

    /** Completes any in-flight settle immediately, applying its shift and resetting [panX]. */
    internal fun finishSettle() {
        val s = settle ?: return
        // Cleared before onShift runs, so a nested page() call sees no settle and does not apply
        // the same shift twice.
        settle = null
        s.cancel()
        complete(settleDays)
    }

    private fun complete(days: Int) {
        if (days != 0) onShift(days)
        panX = 0f
    }

    /** inertial vertical scroll from velocity [vy] */
    internal fun fling(vy: Float) {
        fling = scope?.launch {
            // Clamped so coasting never passes either end.
            animateDecay(scrollY, vy, FloatExponentialDecaySpec()) { v, _ -> scrollY = v.coerceIn(0f, maxScroll()) }
        }
    }

    /** stops any coasting scroll */
    internal fun stopFling() { fling?.cancel(); fling = null }

    companion object {
        private val Decelerate = Easing { f -> 1f - (1f - f) * (1f - f) } // ease-out quadratic
    }
}
