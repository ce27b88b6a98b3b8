/*
 * Formats and parses dates and times for French display, always in the device's current time zone.
 * parse reads server strings into Instants, falling back to a local date-time, and the string
 * helpers localTime and localDateTime build on it together with the two-digit padding of two. When
 * a string cannot be read, these helpers return an empty string or the input itself, never throw.
 * Calendar helpers work on LocalDate, and ISO weekday numbers (Monday = 1) also index the day-name
 * lists. zone is read again on each access, so a change of system time zone applies at the next
 * call.
 */
package ch.jalverix.companion

import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.offsetAt
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

object T {
    /**
     * Indexed by isoDayNumber - 1, so Monday (1) gives "lundi" and Sunday (7) gives the last
     * entry.
     */
    private val DAYS = listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche")
    private val DAYS_SHORT = listOf("lun", "mar", "mer", "jeu", "ven", "sam", "dim")
    /**
     * Indexed by monthNumber - 1, so the twelve entries run from January to December.
     */
    private val MONTHS = listOf(
        "janvier", "février", "mars", "avril", "mai", "juin", "juillet", "août",
        "septembre", "octobre", "novembre", "décembre",
    )
    private val MONTHS_SHORT = listOf(
        "janv.", "févr.", "mars", "avr.", "mai", "juin", "juil.", "août",
        "sept.", "oct.", "nov.", "déc.",
    )

    val zone: TimeZone get() = TimeZone.currentSystemDefault()

    fun now(): Instant = Clock.System.now()
    fun millis(): Long = now().toEpochMilliseconds()
    fun today(): LocalDate = now().toLocalDateTime(zone).date

    /**
     * Instant ISO ; à défaut, date-heure locale (19 premiers caractères) dans le
     * fuseau courant. Null si la chaîne est vide ou illisible.
     */
    fun parse(iso: String): Instant? {
        if (iso.isBlank()) return null
        // A string with Z or an offset parses as an Instant; otherwise only the first 19
        // characters (AAAA-MM-JJTHH:MM:SS) are read, which drops any fraction of a second.
        return runCatching { Instant.parse(iso) }.getOrNull()
            ?: runCatching { LocalDateTime.parse(iso.take(19)).toInstant(zone) }.getOrNull()
    }

    fun local(i: Instant): LocalDateTime = i.toLocalDateTime(zone)
    /** AAAA-MM-JJTHH:MM:SS suivi du décalage UTC du fuseau courant. */
    fun iso(i: Instant): String {
        val l = local(i)
        val offset = zone.offsetAt(i)
        // The seconds are always written and any fraction is dropped; the offset is the UtcOffset
        // text, for example +02:00.
        return "${l.date}T${two(l.hour)}:${two(l.minute)}:${two(l.second)}$offset"
    }

    fun at(d: LocalDate, hour: Int, minute: Int): Instant =
        LocalDateTime(d.year, d.monthNumber, d.dayOfMonth, hour, minute).toInstant(zone)
    fun startOfDay(d: LocalDate): Instant = d.atStartOfDayIn(zone)
    fun plusDays(d: LocalDate, n: Int): LocalDate = d.plus(n, DateTimeUnit.DAY)
    /**
     * Goes back isoDayNumber - 1 days: a Wednesday (3) goes back 2 days, and a Monday stays the
     * same.
     */
    fun monday(d: LocalDate): LocalDate = d.minus((d.dayOfWeek.isoDayNumber - 1), DateTimeUnit.DAY)
    /**
     * Positive when b is later than a, zero on the same day.
     */
    fun daysBetween(a: LocalDate, b: LocalDate): Int = b.toEpochDays() - a.toEpochDays()

    fun two(n: Int): String = n.toString().padStart(2, '0')
    fun hm(i: Instant): String {
        val l = local(i)
        return "${two(l.hour)}:${two(l.minute)}"
    }
    fun hm(hour: Int, minute: Int): String = "${two(hour)}:${two(minute)}"
    fun dmy(d: LocalDate): String = "${two(d.dayOfMonth)}.${two(d.monthNumber)}.${d.year}"
    /**
     * The year is taken modulo 100 and padded, so 2005 gives "05".
     */
    fun dmyShort(d: LocalDate): String = "${two(d.dayOfMonth)}.${two(d.monthNumber)}.${two(d.year % 100)}"

    /** Heure locale « HH:MM » ; vide si la date est illisible. */
    fun localTime(iso: String): String = parse(iso)?.let { hm(it) } ?: ""
    /**
     * Unlike localTime, an unreadable string is returned unchanged.
     */
    fun localDateTime(iso: String): String =
        parse(iso)?.let { "${dmy(local(it).date)} ${hm(it)}" } ?: iso
    fun date(iso: String): String =
        // Les 10 premiers caractères (AAAA-MM-JJ) ; la chaîne d'origine si illisible.
        runCatching { dmy(LocalDate.parse(iso.take(10))) }.getOrDefault(iso)
    /** « Mercredi 15 juillet ». */
    fun dayTitle(d: LocalDate): String =
        "${DAYS[d.dayOfWeek.isoDayNumber - 1]} ${d.dayOfMonth} ${MONTHS[d.monthNumber - 1]}"
            .replaceFirstChar { it.titlecase() }
    /** « 14 juil. » ; l'année est ajoutée si [year]. */
    fun dayMonth(d: LocalDate, year: Boolean = false): String =
        "${d.dayOfMonth} ${MONTHS_SHORT[d.monthNumber - 1]}${if (year) " ${d.year}" else ""}"
    /**
     * A Thursday (4) gives "JEU".
     */
    fun dayShort(d: LocalDate): String = DAYS_SHORT[d.dayOfWeek.isoDayNumber - 1].uppercase()
}
