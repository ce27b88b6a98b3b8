/*
 * Covers messages, chat, tasks, alerts, patient search and the patient record through the same
 * harness. Each test signs in, moves through the app by visible text, and checks what is shown
 * against the server's state. Two helpers read what semantics text alone does not expose. `layout`
 * fetches a text node's `TextLayoutResult` for its colour and line count. `badges` reads the
 * bottom bar's counters from the first screen in the stack with `peek`.
 */
package ch.jalverix.companion

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 28–33: conversations, chat, tasks, alerts and badges, patient search, patient record. */
@RunWith(AndroidJUnit4::class)
class ListsJobsTest : JobHarness() {
    /** How the text is laid out on screen: its colour and its lines. */
    private fun layout(text: String): TextLayoutResult {
        waitFor(text)
        val results = mutableListOf<TextLayoutResult>()
        // The unmerged tree reaches the text node itself. Its `GetTextLayoutResult` action appends
        // to the list, and `single` then requires exactly one result.
        compose.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(results)
        return results.single()
    }

    /** What the bar's badges show (their text is hidden from the semantics of the tab it sits on). */
    private fun badges(): Triple<Int, Int, Boolean> = app.stack.first().let {
        // The first stack entry is the main screen, which holds the chat unread count, the alert
        // unread count and the urgent flag.
        Triple(it.peek("chatUnread"), it.peek("alertUnread"), it.peek("alertUrgent"))
    }

    @Test
    fun conversationsShowTheirUnreadCountsAndANewOneOpensWithTheColleague() {
        signIn()
        click("Messages")
        // The number in brackets is each conversation's unread count.
        waitFor("Sophie Roux  (1)")
        waitFor("👥 Équipe  (1)")
        click("+ Nouvelle conversation")
        click("Luc Bernard")
        waitFor("Démarrez la conversation.")
        assertTrue(app.top is ChatScreen)
        waitFor("Luc Bernard")
    }

    @Test
    fun aConversationShowsSendsPollsAndOpensItsPatient() {
        signIn()
        click("Messages")
        click("Sophie Roux  (1)")
        waitFor("Merci !")
        val mine = compose.onNodeWithText("Oui, ce matin.").fetchSemanticsNode().boundsInRoot
        val theirs = compose.onNodeWithText("Merci !").fetchSemanticsNode().boundsInRoot
        // The user's own message is drawn further right than the colleague's.
        assertTrue(mine.left > theirs.left)
        // A message arrives from user 3 while the conversation is open, before the user's own
        // send. Both must appear, and the count check below requires each of them exactly once.
        server.postChat(1, 3, "Tu as vu ses résultats ?")
        field("Message").performTextInput("Je regarde")
        compose.onNodeWithContentDescription("Envoyer").performClick()
        waitFor("Je regarde")
        server.postChat(1, 3, "Elle vient demain.")
        waitFor("Elle vient demain.")
        for (text in listOf("Tu as vu ses résultats ?", "Je regarde")) assertEquals(1, compose.onAllNodesWithText(text).fetchSemanticsNodes().size)
        // The patient link in the chat opens the record. Two "Retour" presses then return through
        // the chat to the main screen.
        click("📁 Jeanne Dupont")
        waitFor("Dossier")
        compose.onNodeWithContentDescription("Retour").performClick()
        waitFor("Merci !")
        compose.onNodeWithContentDescription("Retour").performClick()
        waitUntil { app.top is MainScreen }
    }

    @Test
    fun myOpenTasksShowOverdueInRedAndADoneOneLeavesTheList() {
        signIn()
        click("Tâches")
        waitFor("Préparer le rapport")
        assertFalse(shows("Ancienne tâche"))
        val overdue = "Échéance ${T.date(T.plusDays(T.today(), -1).toString())} · Jeanne Dupont · prioritaire"
        // A task due yesterday is drawn in the danger colour, while one due in three days stays
        // muted.
        assertEquals(C.danger, layout(overdue).layoutInput.style.color)
        assertEquals(C.muted, layout("Échéance ${T.date(T.plusDays(T.today(), 3).toString())}").layoutInput.style.color)
        click("Dossier")
        waitFor("Anorexie mentale", substring = true)
        back()
        // The first "✓ Terminée" belongs to task 1, "Rappeler la pharmacie", which must leave the
        // list and be stored as done.
        compose.onAllNodesWithText("✓ Terminée")[0].performClick()
        waitUntil { !shows("Rappeler la pharmacie") }
        assertEquals("done", server.task(1)!!.str("status"))
        waitFor("Préparer le rapport")
        click("✓ Terminée")
        waitFor("Aucune tâche en cours.")
        assertEquals("done", server.task(2)!!.str("status"))
    }

    @Test
    fun alertsAreReadOpenedAndAllMarkedReadWithTheBarBadges() {
        signIn()
        // At sign-in, the bar shows 2 unread chats and 2 unread alerts, one of them urgent.
        waitUntil { badges() == Triple(2, 2, true) }
        click("Alertes")
        server.slowPath = "/api/notifications/2/read"
        click("Nouveau document")
        waitUntil { server.unreadNotifications(1) == 1 }
        // Once an alert is read, its title is redrawn muted.
        waitUntil { layout("Nouveau document").layoutInput.style.color == C.muted }
        click("Tout marquer comme lu")
        waitUntil { !shows("Tout marquer comme lu") }
        assertEquals(0, server.unreadNotifications(1))
        // Marking all alerts read clears the alert count and the urgent flag, and leaves the chat
        // count at 2.
        waitUntil { badges() == Triple(2, 0, false) }
        click("Résultat de laboratoire")
        waitFor("Anorexie mentale", substring = true)
    }

    @Test
    fun patientSearchNeedsTwoLettersAndOpensOnlyAccessibleRecords() {
        signIn()
        compose.onNodeWithContentDescription("Patients").performClick()
        field("Tapez un nom…").performTextInput("D")
        waitFor("Tapez au moins deux lettres.")
        // The field is found by its current text, so after typing "D" it is looked up as "D".
        field("D").performTextInput("u")
        waitFor("Marc Durand")
        waitFor("Lucie Dubreuil")
        field("Du").performTextReplacement("zzz")
        waitFor("Aucun patient.")
        field("zzz").performTextReplacement("Blanc")
        waitFor("né(e) le 11.08.1986 · dossier d'une autre structure")
        // A record of another structure is listed but does not open, so the main screen stays on
        // top.
        compose.onNodeWithText("Inès Blanc").performClick()
        assertTrue(app.top is MainScreen)
        field("Blanc").performTextReplacement("Dupont")
        click("Jeanne Dupont")
        waitUntil { app.top is PatientScreen }

        // A card built directly with the second argument `false` is expected to show the same
        // other-structure note.
        launched.onActivity { it.setContent { Column { PatientCardContent(jo("first_name" to "Inès", "last_name" to "Blanc"), false) } } }
        waitFor("dossier d'une autre structure")
    }

    @Test
    fun theRecordShowsIdentityReferentsPhonesDiagnosesMonitoringAppointmentsAndReports() {
        signIn()
        // `openPatient` runs on the activity's thread, since it changes the app's screen stack.
        launched.onActivity { (app.stack.first() as MainScreen).openPatient(1) }
        waitFor("né(e) le 12.04.1980 · AVS 756.1234.5678.97")
        waitFor("Psychiatre : Dr Paul Lenoir (Site Nord)")
        waitFor("Psychologue : Claire Morel")
        click("📞 079 123 45 67")
        val dial = shadowOf(context).nextStartedActivity
        // The phone button starts a dial intent whose number has its spaces removed.
        assertEquals(Intent.ACTION_DIAL to "tel:0791234567", dial.action to dial.data.toString())
        waitFor("★ 6B80 Anorexie mentale")
        waitFor("6A70 Épisode dépressif (non validé)")
        // One diagnosis stays hidden, and "ECG : anormal" is likewise absent from the monitoring
        // lines.
        assertFalse(shows("Trouble anxieux", substring = true))
        waitFor("⚠ ECG à refaire — IMC < 15")
        waitFor("Bilan sanguin : normal (02.11.2026)")
        waitFor("Densitométrie : prescrit le 01.12.2026")
        assertFalse(shows("ECG : anormal", substring = true))
        waitFor(T.localDateTime(server.appointment(10)!!.str("start_time")))
        val report = runBlocking { app.api.get("/api/patients/1/consultation-reports") }.objects()
            .first { it.str("title") == "Consultation du 2 décembre" }.str("content")
        // The report first shows three lines, and tapping its title expands it.
        assertEquals(3, layout(report).lineCount)
        click("Consultation du 2 décembre")
        waitUntil { layout(report).lineCount > 3 }
    }
}
