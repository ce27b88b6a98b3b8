/*
 * Runs the Agenda tab end to end through the harness. Each test signs in, waits on the agenda
 * model's private state read with `peek`, and acts on the "week-grid" node by touch at points
 * computed by `at`. It then checks both the visible text and what the server now stores. The
 * `agenda`, `week` and `shown` getters re-read on every use, so they follow restarts and reloads.
 * Tests that call `dayView` must do so before `signIn`, because the span preference has to be
 * written before the activity is launched.
 */
package ch.jalverix.companion

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 17–22, on the Agenda tab; the grid is driven by touch on its "week-grid" node. */
@RunWith(AndroidJUnit4::class)
class AgendaJobsTest : JobHarness() {
    /**
     * The agenda model is looked up on the `MainScreen` in the stack each time, rather than kept,
     * because `restart` builds a new `App`.
     */
    private val agenda: AgendaModel get() = app.stack.first { it is MainScreen }.peek("agenda")
    private val week: WeekState get() = agenda.peek("week")
    private fun shown(): List<Ev> = agenda.peek("events")

    /** Where the grid draws [hour]:[minute] in column [day], [across] of the way into it; scrolled into view first. */
    private fun at(hour: Int, minute: Int, day: Int = 0, across: Float = 0.25f): Offset {
        val w = week
        // Minutes since midnight scaled to pixels. With `hourPx` 120, 10:15 gives 615 / 60 × 120 =
        // 1230.
        val y = (hour * 60 + minute) / 60f * w.hourPx
        // If the point is not at least 20 px inside the visible band, the grid is scrolled to put
        // it mid-view, clamped to the scroll range. With `viewH` 800 and `scrollY` 0, y = 1230 is
        // out of view, so `scrollY` becomes 830 when `maxScroll` allows it, and the point lands at
        // 400.
        if (y - w.scrollY !in 20f..w.viewH - 20f) w.scrollY = (y - w.viewH / 2).coerceIn(0f, w.maxScroll())
        // `across` 0.25 places the touch a quarter into the day's column rather than on its edge.
        // In day view, `day` 0 is today's only column.
        return Offset(w.gutter + (day + across) * w.dayWidth, y - w.scrollY)
    }

    private fun tap(p: Offset) {
        // Lets a scroll that `at` has just set be drawn before the click lands on the node.
        compose.waitForIdle()
        compose.onNodeWithTag("week-grid").performTouchInput { click(p) }
    }

    /**
     * Span 1 makes the grid show a single day, so `at` with `day` 0 targets today.
     */
    private fun dayView() = context.prefs("agenda").putInt("span", 1)

    private fun today(): LocalDate = T.today()

    private fun title(first: LocalDate, last: LocalDate) = "${T.dayMonth(first)} – ${T.dayMonth(last, true)}"

    @Test
    fun theGridShowsMyAppointmentsAndPagesByItsSpan() {
        signIn()
        waitUntil { shown().isNotEmpty() }
        val ids = shown().map { it.id }.toSet()
        // Appointments 8 and 9 belong to another colleague's calendar, as the next test shows, so
        // they must not appear in the user's own agenda.
        assertTrue(ids.containsAll(listOf(1, 2, 3, 7, 10)))
        assertFalse(ids.contains(8) || ids.contains(9))
        assertEquals("Jeanne DUPONT", shown().first { it.id == 1 }.title)
        val monday = T.monday(today())
        val thisWeek = title(monday, T.plusDays(monday, 6))
        val nextWeek = title(T.plusDays(monday, 7), T.plusDays(monday, 13))
        waitFor(thisWeek)
        click("›")
        waitFor(nextWeek)
        click("‹")
        waitFor(thisWeek)
        // A left swipe on the grid pages forward by one span, just as "›" does.
        compose.onNodeWithTag("week-grid").performTouchInput { swipeLeft() }
        waitFor(nextWeek)
        click("Aujourd'hui")
        waitFor(thisWeek)
        click("›")
        // Tapping the range title while it shows next week is expected to bring the grid back to
        // this week.
        click(nextWeek)
        waitFor(thisWeek)
    }

    @Test
    fun theSpanAndTheCalendarChosenAreKeptForTheNextStart() {
        signIn()
        click("▦ Semaine")
        click("3 jours")
        // With a three-day span, the title runs from today to two days later instead of Monday to
        // Sunday.
        waitFor(title(today(), T.plusDays(today(), 2)))
        click("👤 Mon agenda ▾")
        click("Marc Dubois")
        waitUntil { shown().map { it.id }.toSet() == setOf(8, 9) }
        // After the restart, the span and the chosen calendar must come back from saved
        // preferences.
        restart()
        waitFor("▦ 3 jours")
        waitFor("👤 Marc Dubois ▾")
    }

    @Test
    fun aPinchZoomIsKeptAndADayHeaderOpensThatDay() {
        signIn()
        // The grid is measured once the loading note and the clock row above it have settled.
        waitUntil { week.viewH > 0 && shown().isNotEmpty() && shows("Pointage", substring = true) }
        val before = week.hourDp
        compose.onNodeWithTag("week-grid").performTouchInput {
            // Two fingers start 20 px above and below the centre and end 120 px apart on each
            // side, a spreading pinch that should enlarge the hour height saved as `hour_dp`.
            pinch(center - Offset(0f, 20f), center - Offset(0f, 120f), center + Offset(0f, 20f), center + Offset(0f, 120f))
        }
        waitUntil { context.prefs("agenda").float("hour_dp") > before }
        // A day pan that a second finger turns into a pinch still settles when both lift.
        compose.onNodeWithTag("week-grid").performTouchInput {
            down(0, center); moveBy(0, Offset(-40f, 0f)); down(1, center + Offset(0f, 20f)); up(1); up(0)
        }
        // A pan cut short by a second finger must still end with the grid's horizontal offset back
        // at zero.
        waitUntil { week.panX == 0f }
        val grid = compose.onNodeWithTag("week-grid").fetchSemanticsNode().boundsInRoot
        val thursday = T.plusDays(T.monday(today()), 3)
        // The click is 20 px above the grid's top edge, in the middle of the fourth column. That
        // lands on Thursday's day header, Monday plus 3, which must open Thursday with the span
        // saved as 1.
        compose.onRoot().performTouchInput { click(Offset(grid.left + week.gutter + 3.5f * week.dayWidth, grid.top - 20f)) }
        waitFor(T.dayTitle(thursday))
        assertEquals(1, context.prefs("agenda").int("span"))
    }

    @Test
    fun aNewAppointmentIsSavedWithItsSeriesAndItsInvitee() {
        dayView()
        signIn()
        waitUntil { shown().isNotEmpty() }
        // 13:00 is taken here as an empty slot, so the tap opens a new appointment rather than an
        // existing one.
        tap(at(13, 0))
        waitFor("Nouveau rendez-vous")
        click(T.dayTitle(today()))
        click("OK")
        click("13:00")
        click("OK")
        waitUntil { app.dialog == null && !shows("OK") }
        field("Nom du patient").performTextInput("Dupo")
        click("Jeanne DUPONT  ·  12.04.1980")
        click("Aucune")
        click("Chaque semaine")
        // The repeat count field shows 10 by default. It is set to 3, which the assertion below
        // expects as three weekly appointments sharing one `recurrence_group_id`.
        field("10").performTextReplacement("3")
        click("+ Collègue")
        click("Sophie Roux")
        Thread.sleep(1_000) // a user takes a moment: the agenda reloads on return
        click("Enregistrer")
        waitFor("Rendez-vous créé.\nInvitations envoyées.")
        val created = server.appointments().filter { it.int("patient_id") == 1 && it.str("start_time").contains("T13:00") }
        assertEquals(3, created.size)
        assertEquals(1, created.map { it.str("recurrence_group_id") }.distinct().size)
        val invitees = runBlocking { app.api.get("/api/agenda/${created.first().int("id")}/invitees") }.objects()
        // User 3 is the colleague invited through "+ Collègue".
        assertEquals(listOf(3), invitees.map { it.int("user_id") })
        waitUntil { shown().any { it.id == created.first().int("id") } }
    }

    @Test
    fun aNewAppointmentIsRefusedWithItsReason() {
        dayView()
        signIn()
        waitUntil { shown().isNotEmpty() }
        click("＋")
        // "＋" is expected to prefill the next whole hour, capped at 23. At 14:37 it shows 15:00,
        // and at 23:10 it stays 23:00.
        waitFor(T.hm(minOf(T.local(T.now()).hour + 1, 23), 0))
        click("Enregistrer")
        waitFor("Choisissez un patient dans la liste.")
        back()
        tap(at(13, 0))
        click("—")
        click("Administratif")
        click("Enregistrer")
        waitFor("Indiquez un titre.")
        field("Titre").performTextInput("Fermeture")
        click("Aucune")
        click("Tous les … jours")
        // Emptying the interval field must block the save with its own message.
        field("7").performTextReplacement("")
        click("Enregistrer")
        waitFor("Indiquez l'intervalle en jours.")
        back()
        waitUntil { app.snackbar.currentSnackbarData == null } // the message lies over the grid's last hours
        // A slot at 23:30 makes the expected default end fall before the start, which the form
        // must refuse.
        tap(at(23, 30))
        click("—")
        click("Absence")
        field("Titre").performTextInput("Congé")
        click("Enregistrer")
        waitFor("L'heure de fin doit être après l'heure de début.")
        // The server still holds its 10 appointments, so none of the refused forms saved anything.
        assertEquals(10, server.appointments().size)
    }

    @Test
    fun anAppointmentIsEditedThenItsSeriesEditedAndDeletedByScope() {
        dayView()
        signIn()
        waitUntil { shown().isNotEmpty() }
        // 10:15 falls inside appointment 1, which starts at 10:00, so the tap opens it for
        // editing.
        tap(at(10, 15))
        waitFor("Modifier le rendez-vous")
        field("Cabinet 2").performTextReplacement("Cabinet 3")
        click("Enregistrer")
        waitFor("Rendez-vous mis à jour.")
        assertEquals("Cabinet 3", server.appointment(1)!!.str("location"))
        click("‹")
        waitUntil { shown().any { it.id == 4 } }
        tap(at(9, 15))
        click("Supprimer")
        click("Toute la série")
        // Deleting the whole series removes two occurrences. Appointment 4 is kept because it
        // already has a note or acts, and it remains the only member of "series-1".
        waitFor("2 rendez-vous supprimés.\n1 gardé(s) : ils ont déjà une note ou des actes.")
        assertEquals(listOf(4), server.appointments().filter { it.str("recurrence_group_id") == "series-1" }.map { it.int("id") })
        waitUntil { shown().none { it.id == 5 } && app.top is MainScreen }
        tap(at(9, 15))
        field("Notes").performTextInput("Série revue")
        click("Enregistrer")
        // The scope chosen for a series edit applies the new notes from appointment 4 onward.
        click("Celui-ci et les suivants")
        waitUntil { server.appointment(4)!!.str("notes") == "Série revue" }
    }

    @Test
    fun aReadOnlyCalendarOpensItsAppointmentsReadOnly() {
        dayView()
        signIn()
        click("👤 Mon agenda ▾")
        click("Marc Dubois")
        waitUntil { shown().any { it.id == 8 } }
        assertFalse(shown().first { it.id == 8 }.editable)
        tap(at(8, 15))
        waitFor("Rendez-vous")
        // A read-only calendar's appointment opens with neither save nor delete, and "＋" is
        // refused with a message without leaving the main screen.
        assertFalse(shows("Enregistrer") || shows("Supprimer"))
        back()
        click("＋")
        waitFor("Agenda en lecture seule.")
        assertTrue(app.top is MainScreen)
    }

    @Test
    fun aLongPressDragMovesAnAppointmentOnceConfirmed() {
        dayView()
        signIn()
        waitUntil { shown().any { it.id == 1 } }
        fun drag() {
            val from = at(10, 15)
            // Four hours lower moves appointment 1 from 10:00 to 14:00, matching the question text
            // that follows.
            val to = Offset(from.x, from.y + 4 * week.hourPx)
            compose.onNodeWithTag("week-grid").performTouchInput {
                down(from)
                // Holding past the system long-press timeout turns the touch into a drag instead
                // of a scroll.
                advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
                moveTo(Offset(from.x, (from.y + to.y) / 2))
                moveTo(to)
                up()
            }
        }
        val question = "Déplacer « Jeanne DUPONT » au ${T.dayTitle(today())}, 14:00 – 15:00 ?"
        drag()
        waitFor(question)
        // Cancelling must leave the server's start time untouched at 10:00.
        click("Annuler")
        assertTrue(server.appointment(1)!!.str("start_time").contains("T10:00"))
        waitUntil { app.dialog == null }
        drag()
        waitFor(question)
        click("Déplacer")
        waitFor("Rendez-vous déplacé.")
        assertTrue(server.appointment(1)!!.str("start_time").contains("T14:00"))
    }

    @Test
    fun anInvitationIsAcceptedThenRefused() {
        dayView()
        signIn()
        waitUntil { shown().any { it.id == 7 } }
        // Appointment 7 is a pending invitation. Accepting it keeps it on the grid, and refusing
        // it removes it.
        assertTrue(shown().first { it.id == 7 }.pending)
        tap(at(16, 15))
        waitFor("Supervision")
        click("Accepter")
        waitFor("Invitation acceptée.")
        waitUntil { shown().any { it.id == 7 && !it.pending } }
        tap(at(16, 15))
        click("Refuser")
        waitFor("Invitation refusée.")
        waitUntil { shown().none { it.id == 7 } }
    }

    @Test
    fun theTimeClockStartsAndStops() {
        signIn()
        // The clock row shows today's and this week's totals, and the test server's open flag
        // follows each start and stop.
        waitFor("Pointage · auj. 1h35 · sem. 10h00")
        click("▶ Début")
        waitFor("■ Fin")
        assertTrue(server.timeOpen(1))
        waitFor("Au travail depuis", substring = true)
        click("■ Fin")
        waitFor("▶ Début")
        assertFalse(server.timeOpen(1))
    }

    @Test
    fun appointmentsBecomeGridEventsWithTheirTitleColourAndEditability() {
        signIn()
        waitUntil { shown().isNotEmpty() }
        // `toEv` is private, so it is reached by reflection with its exact parameter types, a
        // `JsonObject` and a primitive boolean.
        val toEv = AgendaModel::class.java.getDeclaredMethod("toEv", JsonObject::class.java, Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }
        fun ev(id: Int, editable: Boolean = true) = toEv.invoke(agenda, server.appointment(id)!!, editable) as Ev
        assertEquals("🌐 Jeanne DUPONT", ev(10).title)
        assertEquals("Cabinet 2 · Suivi", ev(1).sub)
        assertEquals("📹 visio · Première consultation", ev(2).sub)
        assertEquals(parseColor("#16A34A"), ev(1).color)
        assertEquals("Réunion d'équipe", ev(3).title)
        assertTrue(ev(4).editable)
        assertFalse(ev(4, editable = false).editable)
        // The overrides exercise the fallbacks. An accepted invitation must not be editable even
        // when `true` is passed, an unknown type id gets the fixed light-blue colour, and an
        // unparseable start falls back to within a minute of now.
        val invited = server.appointment(7)!!.with("invitation", "accepted").with("appointment_type_id", 99).with("start_time", "?")
        val e = toEv.invoke(agenda, invited, true) as Ev
        assertFalse(e.editable)
        assertEquals(androidx.compose.ui.graphics.Color(0xFFBFDBFE), e.color)
        assertTrue(T.now() - e.start < kotlin.time.Duration.parse("1m"))
    }
}
