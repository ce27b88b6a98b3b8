/*
 * Draws a calendar of span day columns with hour rows under a day-name header that pans
 * horizontally with it, and maps between times and pixels in both directions. WeekView writes
 * span, density, scope and the shift callback into the shared WeekState on every composition, and
 * the grid's size callback stores width, height and the initial scroll there. Drawing then reads
 * panX and scrollY from that state through Geo. overlap turns the event list into column slots
 * that rectOf uses, and timeAt turns a pointer position into a snapped start time. Dragging is
 * shown from state.dragging and state.dragStart, which the pointer handler keeps.
 */
package ch.jalverix.companion

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.minutes

/**
 * Fixed palette for grid, header and blocks; GHOST has the same RGB as BLUE with a low alpha and
 * tints the block being dragged.
 */
private val GRID = Color(0xFFDADCE0)
private val NOW = Color(0xFFEA4335)
private val BLUE = Color(0xFF1A73E8)
private val GHOST = Color(0x401A73E8)
private val HOUR_TEXT = Color(0xFF70757A)
private val TITLE = Color(0xFF202124)
private val SUB = Color(0xFF3C4043)

/**
 * Multi-day time grid: `span` consecutive days as columns, 00–24 hour rows.
 * The day strip is an own header row that pans horizontally in sync with the grid.
 */
@Composable
fun WeekView(
    state: WeekState,
    first: LocalDate,
    span: Int,
    events: List<Ev>,
    onSlot: (Instant) -> Unit,
    onEvent: (Ev) -> Unit,
    onMoved: (Ev, Instant) -> Unit,
    onShift: (Int) -> Unit,
    onDay: (LocalDate) -> Unit,
    onHourDp: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val haptics = LocalHapticFeedback.current
    // Assigned on every recomposition, so code holding this state always sees the newest shift
    // callback, scope, span and density.
    state.onShift = onShift
    val scope = rememberCoroutineScope()
    state.scope = scope
    state.span = span
    state.density = density.density
    // Recomputed only when the events list changes; each event maps to (column index, column
    // count) inside its overlap cluster.
    val slots = remember(events) { overlap(events) }
    // The pointer handler is started only once, so it reads first day, events and slots through
    // this state instead of the values captured at start.
    val base = rememberUpdatedState(Triple(first, events, slots))
    val calls = rememberUpdatedState(Callbacks(onSlot, onEvent, onMoved, onHourDp, onDay))

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Keyed on the State object, so the lambda keeps its identity across recompositions but
        // still calls the newest onDay.
        DayHeader(state, first, span, textMeasurer, remember(calls) { { d: LocalDate -> calls.value.day(d) } })
        Canvas(
            Modifier
                .fillMaxWidth().weight(1f)
                // Clip so event blocks never paint outside the grid.
                .clipToBounds().testTag("week-grid")
                .onSizeChanged { sz ->
                    state.widthPx = sz.width.toFloat()
                    state.viewH = sz.height.toFloat()
                    // Runs once, on the first layout with a real height: it scrolls to 07:00 (7 ×
                    // hourPx), capped by maxScroll, e.g. hourPx 120 gives 840 px unless the
                    // content is shorter.
                    if (!state.scrolled && sz.height > 0) {
                        state.scrolled = true
                        state.scrollY = min(7 * state.hourPx, state.maxScroll())
                    }
                }
                // Keyed on Unit; current data and callbacks are read through the updated states.
                .pointerInput(Unit, WeekPointerHandler(state, haptics, base, calls, density)),
        ) {
            // A resize or hour-height change can shrink maxScroll below the current offset, so it
            // is clamped before any y is computed.
            if (state.scrollY > state.maxScroll()) state.scrollY = state.maxScroll()
            val g = Geo(first, span, state)
            drawGrid(g, textMeasurer, density)
            // Only the day columns; the time labels stay readable.
            clipRect(g.gutter, 0f, size.width, size.height) {
                // Column of the left edge, minus one for a partly visible column; e.g. panX −250
                // and w 100 give floor(2.5) − 1 = 1.
                val firstCol = floor(-state.panX / g.w).toInt() - 1
                for (k in firstCol..firstCol + span + 2) { // also draws columns beyond the visible ones
                    val x = g.gutter + k * g.w + state.panX
                    drawLine(GRID, Offset(x, 0f), Offset(x, size.height), 1f)
                }
                events.forEach { e ->
                    if (e === state.dragging) return@forEach
                    val r = rectOf(state, density, g, e, slots)
                    // Culls blocks lying completely outside the day area.
                    if (r.right < g.gutter || r.left > size.width || r.bottom < 0 || r.top > size.height) return@forEach
                    drawBlock(e, r, textMeasurer, density, span)
                }
                val now = T.local(T.now())
                g.xOf(now.date).let { nx ->
                    if (nx + g.w > g.gutter && nx < size.width) {
                        val ny = g.yOf(now.hour, now.minute)
                        drawLine(NOW, Offset(nx, ny), Offset(nx + g.w, ny), 2f * density.density)
                        drawCircle(NOW, 5f * density.density, Offset(nx, ny))
                    }
                }
                val ghost = state.dragging
                val ds = state.dragStart
                if (ghost != null && ds != null) {
                    // The ghost keeps the event's duration and takes dragStart as its new start.
                    val len = ghost.end - ghost.start
                    val s = T.local(ds)
                    val top = g.yOf(s.hour, s.minute)
                    val x = g.xOf(s.date)
                    val r = Rect(
                        x + density.density, top, x + g.w - 2 * density.density,
                        top + max(len.inWholeMinutes / 60f * g.hour, with(density) { 20.sp.toPx() }),
                    )
                    drawBlock(ghost, r, textMeasurer, density, span, alpha = 0.6f)
                    drawRoundRect(GHOST, r.topLeft, r.size, CornerRadius(4f * density.density))
                    val txt = "${T.hm(ds)} – ${T.hm(ds + len)}"
                    val lay = textMeasurer.measure(txt, TextStyle(BLUE, 13.sp, FontWeight.Bold))
                    drawText(
                        lay,
                        topLeft = Offset(
                            max(r.left, g.gutter + 2 * density.density),
                            max(r.top - 6 * density.density - lay.size.height, 0f),
                        ),
                    )
                }
            }
        }
    }
}

// Block rectangle of an event within its day column and overlap slot.
internal fun rectOf(
    state: WeekState, density: Density, g: Geo, e: Ev,
    slots: Map<Ev, Pair<Int, Int>>,
): Rect {
    val s = T.local(e.start)
    val en = T.local(e.end)
    // An event ending on a later date is drawn down to 24:00 of its start day; e.g. 22:00–01:00
    // fills to the grid bottom.
    val endY = if (en.date != s.date) 24 * g.hour - state.scrollY else g.yOf(en.hour, en.minute)
    // Events missing from the slot map take the full column width.
    val (idx, n) = slots[e] ?: (0 to 1)
    val avail = g.w - 3 * density.density
    // The column width minus 3 px per density is split evenly, e.g. w 100 and density 2 give 94,
    // so with n = 2 each slot is 47 and slot 1 starts 47 + 2 px from the column edge.
    val colW = avail / n
    val x = g.xOf(s.date) + density.density + idx * colW
    val top = g.yOf(s.hour, s.minute)
    // The 1 px inset at top and bottom separates adjacent blocks; the height is at least 20 sp, so
    // short events stay readable.
    return Rect(
        x, top + 1, x + colW - density.density,
        max(endY - 1, top + with(density) { 20.sp.toPx() }),
    )
}

/** Local time at the position, snapped to 15 minutes, optionally shifted by the grab point relative to the block start. */
internal fun timeAt(state: WeekState, g: Geo, pos: Offset, shiftMin: Int = 0): Instant? {
    // No time can be derived inside the hour-label gutter.
    if (pos.x < g.gutter) return null
    // Includes the pan, so the offset can be negative or beyond span when off-screen columns are
    // hit.
    val dayOff = floor((pos.x - g.gutter - state.panX) / g.w).toInt()
    // The grab offset is subtracted before snapping, so the block's start follows the pointer;
    // e.g. hour 60 px, scrollY 0, y 130 and shiftMin 20 give 110 min, which snaps to 105, i.e.
    // 01:45.
    val totalMin = ((pos.y + state.scrollY) / g.hour * 60).roundToInt() - shiftMin
    // Clamped to 0..1425 minutes, so the latest start is 23:45 of that day.
    val mins = ((totalMin / 15f).roundToInt() * 15).coerceIn(0, 24 * 60 - 15)
    return T.startOfDay(T.plusDays(g.first, dayOff)) + mins.minutes
}

// Hour lines and labels, scrolled vertically.
private fun DrawScope.drawGrid(g: Geo, tm: TextMeasurer, density: Density) {
    val labelStyle = TextStyle(HOUR_TEXT, 12.sp)
    for (h in 0..24) {
        val y = h * g.hour - g.s.scrollY
        // The one-hour margin keeps labels that only partly cross the edge.
        if (y < -g.hour || y > size.height + g.hour) continue // outside the viewport (incl. label height)
        drawLine(GRID, Offset(g.gutter, y), Offset(size.width, y), 1f)
        // 00 and 24 get a line but no label, as those labels would sit at the grid edges.
        if (h in 1..23) {
            val lay = tm.measure(T.hm(h, 0), labelStyle)
            // Right-aligned 8 dp left of the gutter and centred vertically on the hour line.
            drawText(lay, topLeft = Offset(g.gutter - 8 * density.density - lay.size.width, y - lay.size.height / 2f))
        }
    }
}

// Event block: text is measured manually and clipped to the block (so it never paints outside),
// width-wrapped, scales to the available height; for low blocks a single-line fallback.
private fun DrawScope.drawBlock(
    e: Ev, r: Rect, tm: TextMeasurer, density: Density, span: Int, alpha: Float = 1f,
) {
    val d = density.density
    // Cancelled events use a fixed grey instead of their own colour.
    val bg = if (e.cancelled) Color(0xFFE8EAED) else e.color
    val corner = CornerRadius(4f * d)
    // Pending events fill at 40 % of the given alpha.
    drawRoundRect(bg, r.topLeft, r.size, corner, alpha = if (e.pending) 0.4f * alpha else alpha)
    // pending: dashed, darker border
    if (e.pending) {
        drawRoundRect(
            darker(bg), r.topLeft, r.size, corner,
            style = Stroke(1.2f * d, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f * d, 4f * d))),
        )
    }
    val pad = 4f * d
    val wPx = (r.width - 2 * pad).toInt()
    val hPx = r.height - pad
    // Too small for text; only the background (and dashed border) remain.
    if (wPx < 8 || hPx < 6f) return
    // The full seven-day view uses smaller type to fit narrower columns.
    val titleSp = if (span == 7) 12.sp else 14.sp
    val timeSp = if (span == 7) 11.sp else 13.sp
    val titleH = with(density) { titleSp.toPx() }
    val subH = with(density) { timeSp.toPx() }
    val titleStyle = TextStyle(
        TITLE, titleSp, FontWeight.Medium,
        textDecoration = if (e.cancelled) TextDecoration.LineThrough else null,
    )
    val subStyle = TextStyle(SUB, timeSp)
    val time = "${T.hm(e.start)} – ${T.hm(e.end)}"
    val active = alpha
    clipRect(r.left + 1, r.top, r.right - 1, r.bottom) {
        translate(r.left + pad, r.top + pad / 2) {
            // Below 2.3 title heights the title and body are not both drawn; e.g. with titleH 28
            // px that is below 64.4 px.
            if (hPx < titleH * 2.3f) {
                // too low for two lines: "Title, HH:MM" in a single line
                drawText(drawBlockText(tm, wPx, "${e.title}, ${T.hm(e.start)}", titleStyle, 1), alpha = active)
                return@translate
            }
            // Space for the body lines (1.25 × subH each, two lines when sub is non-empty) is
            // reserved first; the rest is divided by 1.2 × titleH. E.g. hPx 200, subH 26, titleH
            // 28: (200 − 65) / 33.6 gives 4 lines.
            val nTitle = max(1, ((hPx - subH * 1.25f * (if (e.sub.isNotEmpty()) 2 else 1)) / (titleH * 1.2f)).toInt())
            val t = drawBlockText(tm, wPx, e.title, titleStyle, nTitle)
            drawText(t, alpha = active)
            // The body starts below the title's actual measured height, which can be fewer lines
            // than nTitle.
            val bodyY = t.size.height.toFloat()
            val body = listOf(time, e.sub).filter { it.isNotEmpty() }.joinToString("\n")
            // The body is drawn only if at least one line of it fits below the title.
            if (bodyY + subH < hPx) {
                val b = drawBlockText(tm, wPx, body, subStyle, max(1, ((hPx - bodyY) / (subH * 1.25f)).toInt()))
                drawText(b, topLeft = Offset(0f, bodyY), alpha = active)
            }
        }
    }
}

// Wraps at exactly the block width and ellipsizes beyond maxLines.
private fun drawBlockText(tm: TextMeasurer, wPx: Int, text: String, style: TextStyle, maxLines: Int) =
    tm.measure(
        text, style, overflow = TextOverflow.Ellipsis, softWrap = true,
        maxLines = maxLines, constraints = Constraints(maxWidth = wPx),
    )

/**
 * Converts to HSV hue, then raises saturation and lowers value by 0.35 each, clamped, to get the
 * dashed border colour; e.g. grey (0.5, 0.5, 0.5) gives hue 0, saturation 0.35 and value 0.15.
 */
private fun darker(c: Color): Color {
    val r = c.red; val g = c.green; val b = c.blue
    val max = max(r, max(g, b)); val min = min(r, min(g, b))
    val d = max - min
    var h = when {
        d == 0f -> 0f
        // % keeps the sign of its left side, so this hue can be negative and is wrapped below.
        max == r -> 60f * (((g - b) / d) % 6f)
        max == g -> 60f * ((b - r) / d + 2f)
        else -> 60f * ((r - g) / d + 4f)
    }
    if (h < 0f) h += 360f
    return Color.hsv(h, min(1f, (if (max == 0f) 0f else d / max) + 0.35f), max(0f, max - 0.35f))
}

// Day header: weekday and day number per column, panned in sync with the grid; a tap opens that day.
// Date and callback are read through rememberUpdatedState, so the tap handler is not restarted.
@Composable
private fun DayHeader(
    state: WeekState, date: LocalDate, span: Int, tm: TextMeasurer, onDay: (LocalDate) -> Unit,
) {
    val density = LocalDensity.current
    // Height from the two label sizes plus some air around them.
    val h = with(density) { 12.sp.toDp() + 22.sp.toDp() } + 30.dp
    val data = rememberUpdatedState(date to onDay)
    Canvas(
        Modifier
            .fillMaxWidth().height(h).clipToBounds()
            .pointerInput(Unit) {
                // Tap on a day column -> that day.
                detectTapGestures { pos ->
                    if (pos.x > state.gutter) {
                        // The index is relative to the header's date and follows the pan, so it
                        // can be negative or beyond span.
                        val i = floor((pos.x - state.gutter - state.panX) / state.dayWidth).toInt()
                        data.value.second(T.plusDays(data.value.first, i))
                    }
                }
            },
    ) {
        val d = density.density
        // Derived from the header's own width, matching the grid's columns as long as both
        // canvases share the same width and gutter.
        val colW = (size.width - state.gutter) / span
        val today = T.today()
        val labelSp = with(density) { 12.sp.toPx() }
        val numberSp = with(density) { 22.sp.toPx() }
        clipRect(state.gutter, 0f, size.width, size.height) {
            // The same column window as the grid, so the labels stay aligned while panning.
            val firstCol = floor(-state.panX / colW).toInt() - 1
            for (k in firstCol..firstCol + span + 2) {
                val day = T.plusDays(date, k)
                val cx = state.gutter + k * colW + colW / 2f + state.panX
                val isToday = day == today
                val name = tm.measure(
                    T.dayShort(day),
                    TextStyle(if (isToday) BLUE else HOUR_TEXT, 12.sp, FontWeight.Medium),
                )
                drawText(name, topLeft = Offset(cx - name.size.width / 2f, 6 * d))
                // Vertical center of the day number.
                val numCY = 6 * d + labelSp + 8 * d + numberSp / 2f
                // A filled circle behind today's number, radius 0.85 × number size, shifted 2 dp
                // down with the number.
                if (isToday) drawCircle(BLUE, 0.85f * numberSp, Offset(cx, numCY + 2 * d))
                val num = tm.measure(
                    day.dayOfMonth.toString(),
                    TextStyle(if (isToday) Color.White else SUB, 22.sp),
                )
                drawText(
                    num,
                    topLeft = Offset(cx - num.size.width / 2f, numCY + 2 * d - num.size.height / 2f),
                )
            }
        }
        // Bottom separator line across the full width.
        drawLine(GRID, Offset(0f, size.height - 1), Offset(size.width, size.height - 1), 1f)
    }
}

// Overlap columns: within the same day, process in time order,
// put each event into the first column that has already
// ended; columns per cluster (connected group) are assigned collectively.
private fun overlap(events: List<Ev>): Map<Ev, Pair<Int, Int>> {
    val result = HashMap<Ev, Pair<Int, Int>>()
    // Grouped by start date only, so an event crossing midnight is laid out only among the events
    // of its start day.
    events.groupBy { T.local(it.start).date }.values.forEach { dayEvents ->
        var cluster = mutableListOf<Ev>()
        var clusterEnd: Instant? = null
        // Greedy assignment: each event reuses the first column whose last event has ended,
        // otherwise it opens a new column.
        fun flushCluster() {
            val colEnds = mutableListOf<Instant>()
            val col = HashMap<Ev, Int>()
            cluster.forEach { e ->
                var c = colEnds.indexOfFirst { it <= e.start }
                if (c < 0) { colEnds.add(e.end); c = colEnds.lastIndex } else colEnds[c] = e.end
                col[e] = c
            }
            // Every event of the cluster gets the cluster's total column count. E.g. A 9–11, B
            // 9:30–10, C 10–12 form one cluster: A gets column 0, B column 1, C reuses column 1,
            // so the result is A (0,2), B (1,2), C (1,2).
            cluster.forEach { e -> result[e] = col[e]!! to colEnds.size }
        }
        // Sorted by start; on equal starts the longer event comes first and takes the lower
        // column.
        for (e in dayEvents.sortedWith(compareBy<Ev>({ it.start }, { -it.end.epochSeconds }))) {
            // A start at or after the latest end so far closes the connected group.
            if (clusterEnd != null && e.start >= clusterEnd) {
                flushCluster(); cluster = mutableListOf(); clusterEnd = null
            }
            cluster.add(e)
            if (clusterEnd == null || e.end > clusterEnd) clusterEnd = e.end
        }
        if (cluster.isNotEmpty()) flushCluster()
    }
    return result
}

private suspend fun AwaitPointerEventScope.awaitEvent(): PointerEvent =
  awaitPointerEvent()
