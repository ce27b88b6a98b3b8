package ch.jalverix.companion

import kotlinx.datetime.LocalDate

/** Géométrie d'une grille : position des jours en x et des heures en y,
 *  selon le zoom et le défilement. */
internal class Geo(
    val first: LocalDate,
    val span: Int,
    val s: WeekState,
) {
    val w = s.dayWidth
    val gutter = s.gutter
    val hour = s.hourPx

    /**
     * Wednesday after a Monday first day gives gutter + 2 * w + panX.
     */
    fun xOf(d: LocalDate) = gutter + T.daysBetween(first, d) * w + s.panX
    /**
     * 08:30 gives 8.5 * hour, minus scroll.
     */
    fun yOf(h: Int, m: Int) = (h * 60 + m) / 60f * hour - s.scrollY
}
