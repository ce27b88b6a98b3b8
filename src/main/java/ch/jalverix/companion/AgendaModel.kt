/*
 * Shows one practitioner's appointments in a day, three-day or week grid, with a time-clock row
 * above it, and turns taps and drags into editor screens or agenda API calls. The state is Compose
 * state, so Content redraws whenever load, the pickers or the clock buttons change it. load
 * fetches the appointment types and the viewable calendars once, then the appointments for the
 * visible days padded by one span on each side, and applies them only if the days and calendar
 * still match the request. Every change of period, span or calendar ends in load, and each save or
 * answer reloads as well. Span, chosen calendar and hour height persist in the "agenda"
 * preferences.
 */
package ch.jalverix.companion

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlin.time.Duration

/** The agenda: a day, three-day or week view of one practitioner's calendar,
 *  with the time clock above it. Dragging an event moves it. */
class AgendaModel(private val host: MainScreen) {
    val app = host.app
    val api = host.api
    private val session = host.session
    private val prefs = app.platform.prefs("agenda")

    private var anchor by mutableStateOf(T.today())
    /**
     * A stored span outside 1, 3 and 7 falls back to 7, so the label map in Content and
     * chooseSpan's indexOf always find the current value.
     */
    private var span by mutableStateOf(prefs.int("span", 7).let { if (it in setOf(1, 3, 7)) it else 7 })
    /**
     * 0 stands for the user's own calendar, as practitioner() shows. This is plain state, not
     * Compose state, so every change to it is followed by an explicit load.
     */
    private var calendarId = prefs.int("calendar", 0)
    private var calendars by mutableStateOf(listOf<JsonObject>())
    /**
     * Keyed by type id. load fills it on the first run and toEv reads a colour and a label from
     * it.
     */
    private var types = mapOf<Int, JsonObject>()
    private var events by mutableStateOf(listOf<Ev>())
    private var status by mutableStateOf<String?>(null)
    private var clock by mutableStateOf<JsonObject?>(null)
    private var clockBusy by mutableStateOf(false)

    // The grid's zoom and scroll state, starting from the stored hour height.
    private val week = WeekState(prefs.float("hour_dp", 64f).takeIf { it > 0f } ?: 64f)

    /** The first day on screen: a week always starts on Monday. */
    private fun first(): LocalDate {
        // With a Thursday anchor, the week view starts on that week's Monday, while the day and
        // three-day views start on the anchor itself.
        if (span == 7) return T.monday(anchor)
        return anchor
    }

    /** The days on screen. */
    private fun days(): List<LocalDate> = (0 until span).map { T.plusDays(first(), it) }

    /**
     * A calendarId of 0 or below selects the logged-in user.
     */
    private fun practitioner(): Int = calendarId.takeIf { it > 0 } ?: session.userId

    /** Editable unless the shown calendar is listed with a read-only access level. */
    private fun canEdit(): Boolean {
        // When the list has not loaded or does not contain the shown practitioner, editing stays
        // allowed; only a listed entry with another access value blocks it.
        val c = calendars.firstOrNull { it.int("user_id") == practitioner() } ?: return true
        return c.str("access") in setOf("owner", "admin", "write", "full_control")
    }

    @Composable fun Content() {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().background(C.card)) {
            val days = days()
          // Row 1: paging arrows and the period title (tap it to go back to today) -------
          Row(
            Modifier.fillMaxWidth().padding(horizontal = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Flat("‹", C.text, size = 22.sp, modifier = Modifier.width(48.dp)) { week.page(-1) }
            Txt(
              if (span == 1) T.dayTitle(anchor)
              else "${T.dayMonth(days.first())} – ${T.dayMonth(days.last(), true)}",
              bold = true, size = 16.sp,
              modifier = Modifier.weight(1f).clickable {   // tap the title to go back to today
                // Tapping the title moves back to today but keeps the span.
                anchor = T.today(); load()
              },
              align = TextAlign.Center,
            )
            Flat("›", C.text, size = 22.sp, modifier = Modifier.width(48.dp)) { week.page(1) }
          }

          // Row 2: today + day/week (left) · calendar (right)
          Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Flat("Aujourd'hui", size = 13.sp) { anchor = T.today(); load() }
            // The label comes from the span, which is always 1, 3 or 7 (see its declaration).
            Flat("▦ ${mapOf(1 to "Jour", 3 to "3 jours", 7 to "Semaine")[span]}", size = 13.sp) { chooseSpan() }
            Spacer(Modifier.weight(1f))
            // On another practitioner's calendar the listed name is shown, or "Agenda" while the
            // list is still empty.
            val who = if (practitioner() != session.userId)
              calendars.firstOrNull { it.int("user_id") == practitioner() }?.str("full_name") ?: "Agenda"
            else "Mon agenda"
            // The arrow appears only when there is a choice; chooseCalendar does nothing with
            // fewer than two calendars.
            Flat("👤 $who${if (calendars.size > 1) " ▾" else ""}", size = 13.sp) { chooseCalendar() }
          }

            // clock is non-null only while timeClock finds today on screen.
            clock?.let { Clock(it) }
            status?.let {
                Txt(it, size = 13.sp, color = C.muted,
                  modifier = Modifier.fillMaxWidth(), align = TextAlign.Center)
            }
            WeekView(
                state = week,
                first = days.first(),
                span = span,
                events = events,
                onSlot = { newAt(it) },
                onEvent = ::open,
                onMoved = ::moved,
                onShift = { delta ->
                    anchor = T.plusDays(anchor, delta); load()
                },
                onDay = { date -> if (span != 1) { anchor = date; changeSpan(1) } },
                onHourDp = { dp -> prefs.putFloat("hour_dp", dp) },
                modifier = Modifier.weight(1f),
            )
            } // end Column
            // New appointment on the anchor day at the next full hour.
            FloatingActionButton(
                onClick = { newAt(null) },
                modifier = Modifier.align(Alignment.BottomEnd).padding(18.dp),
                containerColor = C.brand, contentColor = Color.White,
            ) { Txt("＋", bold = true, size = 26.sp) }
        }
    }

    /**
     * Changing the span changes the visible days, so the new value is stored and the agenda
     * reloads.
     */
    private fun changeSpan(value: Int) { span = value; prefs.putInt("span", value); load() }
    private fun chooseSpan() {
        val spans = listOf(1, 3, 7)
        app.choose(
            title = "Affichage",
            items = listOf("Jour", "3 jours", "Semaine"),
            selected = spans.indexOf(span),
        ) { changeSpan(spans[it]) }
    }
    private fun chooseCalendar() {
        if (calendars.size < 2) return
        val names = calendars.map { c ->
            if (c.int("user_id") == session.userId) "Mon agenda" else c.str("full_name")
        }
        app.choose(
            title = "Agenda de…", items = names,
            selected = calendars.indexOfFirst { it.int("user_id") == practitioner() },
        ) {
            calendarId = calendars[it].int("user_id"); prefs.putInt("calendar", calendarId)
            // Clearing the events removes the previous calendar's appointments at once, and lets
            // load show the loading status.
            events = emptyList(); load()
        }
    }

    fun load() {
        val days = days()
        // Only show the loading status when nothing is on screen yet.
        if (events.isEmpty()) status = "Chargement…"
        // The window reaches one span before the first day and one span after the last. For a week
        // Monday M to Sunday S, it runs from M−7 at 00:00 to S+8 at 00:00 minus one second, i.e.
        // the end of S+7.
        val start = T.iso(T.startOfDay(T.plusDays(days.first(), -span)))
        val end = T.iso(T.startOfDay(T.plusDays(days.last(), span + 1)).minus(Duration.parse("1s")))
        host.call({
            // Types and calendars are fetched only while still empty. A failed calendar request
            // yields an empty list and is retried on the next load; a failed types request ends in
            // onError.
            if (types.isEmpty())
                types = api.get("/api/agenda/types").objects().associateBy { it.int("id") }
            if (calendars.isEmpty())
                calendars = runCatching { api.get("/api/agenda/viewable-calendars").objects() }
                    .getOrElse { emptyList() }
                    .sortedWith(compareBy({ it.int("user_id") != session.userId }, { it.str("full_name").lowercase() }))
            // A stored calendar that is no longer viewable falls back to the user's own, once the
            // list has loaded.
            if (calendars.isNotEmpty() && calendars.none { it.int("user_id") == practitioner() }) calendarId = 0
            // The practitioner is returned with the appointments so that done can check it against
            // the current one.
            val who = practitioner()
            who to api.get(
                "/api/agenda?practitioner_id=$who"
                        + "&start=${Api.enc(start)}"
                        + "&end=${Api.enc(end)}",
            ).objects()
        }, onError = { status = it.message ?: "Serveur injoignable" }, done = { (who, appointments) ->
            if (days == days() && who == practitioner()) {
                // The result is applied only if the visible days and the calendar still match those
                // of the request. A later page, span or calendar change therefore never gets
                // overwritten by an older response.
                status = null
                val canEdit = canEdit()
                events = appointments.map { toEv(it, canEdit) }
            }
        })
        // The clock refresh starts on every load, separately from the agenda request.
        timeClock()
    }

    private fun toEv(a: JsonObject, editable: Boolean): Ev {
        // An unknown or missing type gives no colour, and the fixed fallback colour is used.
        val t = types[a.int("appointment_type_id")]
        val color = parseColor(t?.str("color")) ?: Color(0xFFBFDBFE)
        // Appointments with a patient last name are titled by the patient's name; the others use
        // their own title.
        val patient = a.str("patient_last_name").isNotEmpty()
        val title = if (patient) patientName(a.str("patient_first_name"), a.str("patient_last_name"))
                    else a.str("title")
        return Ev(
            id = a.int("id"),
            start = T.parse(a.str("start_time")) ?: T.now(),
            end = T.parse(a.str("end_time")) ?: T.now(),
            title = (if (a.bool("booked_online")) "🌐 " else "") + title,
            sub = listOfNotNull(
                if (a.bool("is_video")) "📹 visio" else null,
                a.str("location").takeIf { it.isNotEmpty() },
                t?.str("label")?.takeIf { patient },
            ).joinToString(" · "),
            color = color,
            cancelled = a.str("status") == "cancelled",
            pending = a.str("invitation") == "pending",
            editable = editable && a.isNull("invitation"),
            data = a,
        )
    }

    private fun newAt(start: Instant?) {
        if (!canEdit()) { app.toast("Agenda en lecture seule.", false); return }
        // Without a tapped slot, this picks the next full hour on the anchor day, capped at 23: at
        // 14:20 it gives 15:00, at 23:30 it gives 23:00.
        val at = start ?: T.at(anchor, minOf(T.local(T.now()).hour + 1, 23), 0)
        app.push(AppointmentScreen(app, null, at, practitioner(), false))
    }

    private fun open(e: Ev) {
        val a = e.data
        // An event with an invitation opens the accept-or-refuse dialog instead of the editor.
        if (!a.isNull("invitation")) { invitation(a); return }
        app.push(AppointmentScreen(app, a, null, practitioner(), readOnly = !e.editable))
    }

    /** Shows an invitation and lets the user accept or refuse it. */
    private fun invitation(a: JsonObject) {
        val text = buildString {
            append(T.localDateTime(a.str("start_time"))); append(" – ")
            append(T.localTime(a.str("end_time")))
            if (a.str("location").isNotEmpty()) { append('\n'); append(a.str("location")) }
            append("\n\nInvitation : ")
            // Any invitation value other than "pending" is shown as accepted.
            append(if (a.str("invitation") == "pending") "en attente de votre réponse" else "acceptée")
        }
        fun answer(accepted: Boolean) = host.call(
            { api.post("/api/agenda/${a.int("id")}/rsvp", jo("accept" to accepted)) },
            done = { app.toast(if (accepted) "Invitation acceptée." else "Invitation refusée.", false); load() },
        )
        app.confirm(
            message = text, ok = "Accepter", title = a.str("title"),
            cancel = "Fermer", neutral = "Refuser",
            onNeutral = { answer(false) }, onOk = { answer(true) },
        )
    }

    /** A drag lands here: asks before saving the new time. */
    private fun moved(e: Ev, to: Instant) {
        val a = e.data
        // The length is kept: a 30-minute event dropped at 10:00 ends at 10:30.
        val length = e.end - e.start
        val end = to + length
        val what = T.dayTitle(T.local(to).date) + ", " + T.hm(to) + " – " + T.hm(end)
        // On success and on error the agenda reloads, so the grid matches the server again.
        fun patch(scope: String) = host.call(
            { api.patch("/api/agenda/${e.id}?scope=$scope", jo("start_time" to T.iso(to), "end_time" to T.iso(end))) },
            onError = { app.toast(it.message ?: "Erreur"); load() },
            done = { app.toast("Rendez-vous déplacé.", false); load() },
        )
        // For a recurring appointment, askScope supplies the scope string passed to patch.
        // Cancelling either dialog reloads, which redraws the grid from server data.
        if (a.str("recurrence_group_id").isNotEmpty())
            askScope(app, "Déplacer au $what", { load() }) { patch(it) }
        else app.confirm(
            message = "Déplacer « ${e.title} » au $what ?", ok = "Déplacer",
            onCancel = { load() }, onOk = { patch("single") },
        )
    }

    /** Loads the time-clock state while today is on screen. */
    private fun timeClock() {
        // Without today on screen, the clock row is cleared instead of fetched.
        if (anchor != T.today() && T.today() !in days()) { clock = null; return }
        host.quiet({ api.get("/api/time/me").asObj() }, done = { clock = it })
    }

    /** The time-clock row, shown when the feature is on or a clock is running. */
    @Composable
    private fun Clock(time: JsonObject) {
        val open = time.obj("open")
        // The row is hidden while the feature is off, unless a clock is still open.
        if (!time.bool("enabled") && open == null) return
        // Minutes become hours and minutes: 135 gives "2h" followed by T.two(15).
        fun h(m: Int) = "${m / 60}h" + T.two(m % 60)
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val status = if (open != null) "Au travail depuis ${T.localTime(open.str("start_at"))}"
                         else "Pointage"
            Txt("$status · auj. ${h(time.int("today"))} · sem. ${h(time.int("week"))}",
                size = 12.sp, color = C.muted, modifier = Modifier.weight(1f))
            // clockBusy disables the button until the request ends either way. A successful
            // response replaces clock, so the row redraws with the new state.
            Flat(if (open != null) "■ Fin" else "▶ Début", size = 13.sp, enabled = !clockBusy) {
                clockBusy = true
                host.call({
                    (if (open != null) api.post("/api/time/stop")
                     else api.post("/api/time/start", jo("source" to app.platform.kind))).asObj()
                }, onError = { clockBusy = false; app.toast(it.message ?: "Erreur") },
                   done = { clockBusy = false; clock = it })
            }
        }
    }
}
