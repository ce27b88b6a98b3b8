/*
 * Drives the Mail tab end to end through the shared job harness. Each test signs in, taps through
 * the Compose UI by visible text, and then checks two things: the screen models it reads by name,
 * and what the harness server holds in its mail folders. The helpers feed these steps. openMail
 * reaches a loaded inbox, stored looks a message up on the server by folder and subject, and
 * longPress opens a row's menu. pick answers the document picker by dispatching a result to the
 * activity's registry, under the request code the app started the picker with. Two tests also call
 * private methods through reflection to check compose and list rules directly.
 */
package ch.jalverix.companion

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.minus
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 23–27, on the Mail tab. */
@RunWith(AndroidJUnit4::class)
class MailJobsTest : JobHarness() {
    /**
     * The MailModel held by the first MainScreen on the stack, read through peek under the name
     * mail, so the tests can see what the tab lists.
     */
    private val mail: MailModel get() = app.stack.first { it is MainScreen }.peek("mail")
    /**
     * The rows the tab is currently showing, as JSON objects; the tests count them and compare
     * their subject and uid fields.
     */
    private fun listed(): List<JsonObject> = mail.peek("shown")

    /**
     * Waits for the inbox row with an attachment, so later clicks find a loaded list and not an
     * empty one.
     */
    private fun openMail() {
        signIn()
        click("Mail")
        waitFor("📎 Dossier Dupont")
    }

    /**
     * Server copy of the first message in that folder whose subject matches exactly, or null when
     * none is there yet; the tests poll it with waitUntil because actions reach the server after
     * the tap.
     */
    private fun stored(folder: String, subject: String) = server.mail(1, folder).firstOrNull { it.str("subject") == subject }

    private fun longPress(text: String) {
        // The node must both contain the text and be clickable, so the long press lands on the row
        // that reacts to it.
        reveal(text, substring = true)
        compose.onNode(hasText(text, substring = true) and hasClickAction()).performTouchInput { longClick() }
    }

    /** Answers the system's document picker with these files, as the user would, after the activity is re-created if [recreate]. */
    private fun pick(vararg files: File, recreate: Boolean = false) {
        // Request code of the picker the app started, as Robolectric recorded it, so the result
        // can be routed back to the same registered callback.
        var request = 0
        launched.onActivity { request = shadowOf(it).nextStartedActivityForResult.requestCode }
        // Re-creating before answering checks that the pending picker request survives a new
        // activity instance.
        if (recreate) launched.recreate()
        val result = Intent().apply {
            // The first file always goes in data; with several files, every file (the first again)
            // goes into ClipData, which is where multi-select results carry all items.
            data = Uri.fromFile(files.first())
            if (files.size > 1) clipData = android.content.ClipData.newRawUri("", Uri.fromFile(files[0])).apply {
                files.drop(1).forEach { addItem(android.content.ClipData.Item(Uri.fromFile(it))) }
            }
        }
        // Delivers RESULT_OK with the built Intent to the current activity's registry under the
        // saved request code.
        launched.onActivity { it.activityResultRegistry.dispatchResult(request, Activity.RESULT_OK, result) }
    }

    /**
     * Fills a cache file with size bytes of the letter a, so only its length matters to the size
     * checks.
     */
    private fun file(name: String, size: Int) = File(context.cacheDir, name).apply { writeBytes(ByteArray(size) { 'a'.code.toByte() }) }

    @Test
    fun theInboxPagesSearchesAndSwitchesFolderAndAccount() {
        openMail()
        waitFor("✉ Cabinet ▾")
        // The first page shows 20 rows; loading the remaining 5 brings the list to 25.
        click("Charger plus (5)")
        waitUntil { listed().size == 25 }
        field("Rechercher…").performTextInput("facture")
        waitUntil { listed().map { it.str("subject") } == listOf("Votre facture de novembre") }
        // The search field is found by its current text; clearing it returns to the first page of
        // 20, not the 25 loaded before.
        field("facture").performTextClearance()
        waitUntil { listed().size == 20 }
        click("📁 Boîte de réception ▾")
        click("Envoyés")
        waitFor("À : Sophie Roux")
        click("✉ Cabinet ▾")
        click("Personnel  (1)")
        waitFor("Dîner samedi")
        // After a restart the tab reopens on the account chosen last.
        restart()
        click("Mail")
        waitFor("✉ Personnel ▾")
    }

    @Test
    fun aMessageReadsAsHtmlWithRemoteImagesOnDemandOrAsTextWithItsAttachment() {
        openMail()
        click("Résultats")
        waitFor("Images distantes bloquées — les afficher")
        fun web(): WebView {
            var found: WebView? = null
            // Walks the window's view tree depth first and keeps the last WebView met; the !!
            // below fails the test if no WebView is found.
            fun look(v: View) { if (v is WebView) found = v else if (v is ViewGroup) (0 until v.childCount).forEach { look(v.getChildAt(it)) } }
            launched.onActivity { look(it.window.decorView) }
            return found!!
        }
        // The HTML body is loaded while remote images stay blocked, until the banner is tapped.
        assertTrue(web().settings.blockNetworkImage)
        assertTrue(shadowOf(web()).lastLoadDataWithBaseURL.data.contains("Vos résultats."))
        click("Images distantes bloquées — les afficher")
        waitUntil { !web().settings.blockNetworkImage }
        back()
        click("📎 Dossier Dupont")
        waitFor("Bonjour,\nvoici le dossier.\nSophie")
        waitFor("De : Sophie Roux <sophie.roux@cabinet.test>")
        // Opening the attachment copies it into the cache and hands it to a viewer as a PDF
        // through the app's FileProvider.
        click("📎 rapport.pdf  (2 ko)")
        waitUntil { shadowOf(context).peekNextStartedActivity() != null }
        val view = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/pdf", view.action to view.type)
        assertEquals("ch.jalverix.companion.fileprovider", view.data!!.authority)
        assertTrue(File(context.cacheDir, "files/rapport.pdf").readText().startsWith("%PDF"))
    }

    @Test
    fun aNewMessageNeedsARecipientThenGoesWithItsAttachment() {
        openMail()
        compose.onNodeWithContentDescription("Nouveau message").performClick()
        waitFor("De : Cabinet <anne.martin@cabinet.test> ▾")
        click("Envoyer")
        waitFor("Indiquez au moins un destinataire.")
        // Two addresses separated by a semicolon become two recipients, kept in that order.
        field("À").performTextInput("sophie.roux@cabinet.test; marc.dubois@cabinet.test")
        field("Objet").performTextInput("Planning")
        click("📎")
        // 1 500 bytes, picked across an activity re-creation, are labelled 1 ko.
        pick(file("note.txt", 1_500), recreate = true)
        waitFor("📎 note.txt  (1 ko)")
        click("Envoyer")
        waitFor("Message envoyé.")
        waitUntil { stored("Sent", "Planning") != null }
        val sent = stored("Sent", "Planning")!!
        assertEquals(listOf("sophie.roux@cabinet.test", "marc.dubois@cabinet.test"), sent.objects("to").map { it.str("email") })
        // The sent text ends with the signature under the dash-dash-space delimiter.
        assertTrue(sent.str("text").endsWith("-- \nDr Anne Martin\nCabinet médical"))
        assertEquals(listOf("note.txt" to 1_500), sent.objects("attachments").map { it.str("filename") to it.int("size") })
        // After sending, the compose screen is gone and the main screen is on top again.
        assertTrue(app.top is MainScreen)
    }

    @Test
    fun aReplyReplyAllAndForwardArePrefilledFromTheMessage() {
        openMail()
        click("📎 Dossier Dupont")
        waitFor("Bonjour,\nvoici le dossier.\nSophie")
        click("↩ Répondre")
        waitFor("Re: Dossier Dupont")
        waitFor("sophie.roux@cabinet.test")
        val reply = app.top as ComposeScreen
        // The reply body quotes the original under an attribution line, each original line
        // prefixed with "> ".
        assertTrue(reply.peek<String>("text").contains("a écrit :\n> Bonjour,\n> voici le dossier.\n> Sophie"))
        back()
        // Leaving a prefilled draft with back asks first; Abandonner discards it and returns to
        // the message.
        click("Abandonner")
        click("↩↩ Répondre à tous")
        waitFor("marc.dubois@cabinet.test")
        back()
        click("Abandonner")
        click("➜ Transférer")
        waitFor("Tr: Dossier Dupont")
        // A forward carries the original attachments and states how many.
        waitFor("📎 1 pièce(s) jointe(s) du message d'origine jointe(s)")
    }

    @Test
    fun messagesAreMarkedFlaggedMovedAndTrashedFromTheListAndTheReader() {
        openMail()
        longPress("Dossier Dupont")
        click("Marquer comme lu")
        waitUntil { stored("INBOX", "Dossier Dupont")!!.bool("seen") }
        longPress("Dossier Dupont")
        click("★ Assurer un suivi")
        // A flagged row shows a star before the sender.
        waitFor("★ Sophie Roux")
        assertTrue(stored("INBOX", "Dossier Dupont")!!.bool("flagged"))
        longPress("Dossier Dupont")
        click("Déplacer vers…")
        click("Archives")
        // The move counts only once the server has the message in Archives and the row has left
        // the shown inbox list.
        waitUntil { stored("Archives", "Dossier Dupont") != null && listed().none { it.str("subject") == "Dossier Dupont" } }
        longPress("Votre facture de novembre")
        click("🗑 Corbeille")
        waitUntil { stored("Trash", "Votre facture de novembre") != null }
        click("Résultats")
        waitFor("⋯ Plus")
        // In the reader the same actions sit in the More menu; marking unread closes the reader.
        click("⋯ Plus")
        click("Marquer comme non lu")
        waitUntil { app.top is MainScreen }
        assertFalse(stored("INBOX", "Résultats")!!.bool("seen"))
        click("Résultats")
        click("⋯ Plus")
        click("★ Assurer un suivi")
        waitFor("Suivi ajouté.")
        assertTrue(stored("INBOX", "Résultats")!!.bool("flagged"))
        compose.onNodeWithContentDescription("Corbeille").performClick()
        waitFor("Message mis à la corbeille.")
        waitUntil { stored("Trash", "Résultats") != null }
    }

    @Test
    fun aMessageIsFiledIntoTheDetectedPatientsRecordOrAnotherOne() {
        openMail()
        click("📎 Dossier Dupont")
        waitFor("Bonjour,\nvoici le dossier.\nSophie")
        click("📁 Classer au dossier")
        waitFor("Classer ce message et ses pièces jointes dans le dossier de Jeanne Dupont ?")
        click("Classer")
        // The dialog names the patient found from the message, and filing a message with one
        // attachment reports two documents.
        waitFor("Classé dans le dossier de Jeanne Dupont (2 document(s)).")
        back()
        click("Résultats")
        waitFor("Images distantes bloquées — les afficher")
        click("📁 Classer au dossier")
        // For this message the dialog asks for a patient name instead, and a partial name lists
        // the match.
        field("Nom du patient").performTextInput("Dur")
        click("Marc DURAND", substring = true)
        waitFor("Classé dans le dossier de Marc DURAND (1 document(s)).")
        // Filings reach the server in order: first the detected patient, then the searched one.
        assertEquals(listOf(1, 2), server.filed().map { it.int("patient_id") })
    }

    @Test
    fun composeRulesForRecipientsPrefixesQuotesSignaturesAndAttachmentSize() {
        signIn()
        // Two accounts with distinct signatures; the first address is in mixed case so own-address
        // matching must ignore case.
        val accounts = listOf(
            jo("id" to 1, "label" to "Cabinet", "email" to "Anne.Martin@cabinet.test", "signature" to "Sig A"),
            jo("id" to 2, "label" to "Perso", "email" to "anne@perso.test", "signature" to "Sig B"),
        )
        // A blank reply_to, the user's own address in to, and a sender and a repeat in cc exercise
        // how reply-all builds its lists.
        val original = jo(
            "subject" to "RE: Point", "from" to jo("name" to "Sophie", "email" to "s@x.ch"), "reply_to" to listOf(jo("email" to "")),
            "to" to listOf(jo("email" to "anne.martin@cabinet.test"), jo("email" to "marc@x.ch")),
            "cc" to listOf(jo("email" to "S@x.ch"), jo("email" to "marc@x.ch"), jo("email" to "luc@x.ch")),
            "text" to "ligne 1\nligne 2", "date" to "2026-03-05T10:15:00+01:00", "attachments" to listOf(jo(), jo()),
        )
        lateinit var reply: ComposeScreen
        lateinit var forward: ComposeScreen
        launched.onActivity {
            reply = ComposeScreen(app, 1, accounts, "reply_all", "INBOX", "7", original)
            forward = ComposeScreen(app, 1, accounts, "forward", "INBOX", "7", original.with("subject", "Point").with("text", "").with("html", "<p>Salut</p>"))
        }
        // The blank reply_to is passed over, so the reply goes to the sender.
        assertEquals("s@x.ch", reply.peek<String>("to"))
        // cc takes to plus cc, minus the user's address and the sender (compared ignoring case),
        // with the repeat dropped: five entries leave two.
        assertEquals("marc@x.ch, luc@x.ch", reply.peek<String>("cc"))
        // An existing RE: prefix is kept as is, not doubled.
        assertEquals("RE: Point", reply.peek<String>("subject"))
        // The body opens with two empty lines for typing, then the signature, then the attribution
        // with local date-time and sender, then each original line quoted.
        assertEquals("\n\n-- \nSig A\n\nLe ${T.localDateTime("2026-03-05T10:15:00+01:00")}, Sophie <s@x.ch> a écrit :\n> ligne 1\n> ligne 2", reply.peek<String>("text"))
        assertEquals("Tr: Point", forward.peek<String>("subject"))
        // With empty text, the forward falls back to the HTML body as plain text, after a header
        // block ending with the subject.
        assertTrue(forward.peek<String>("text").endsWith("Objet : Point\n\nSalut"))
        assertEquals("📎 2 pièce(s) jointe(s) du message d'origine jointe(s)", forward.peek<String>("forwardNote"))
        val list = ComposeScreen::class.java.getDeclaredMethod("list", String::class.java).apply { isAccessible = true }
        // The private recipient splitter cuts on semicolons and commas, trims each piece and drops
        // the empty ones.
        assertEquals(listOf("a@x.ch", "b@y.ch"), list.invoke(reply, "a@x.ch; ,b@y.ch ;") as List<*>)

        launched.onActivity { app.push(reply) }
        click("De : Cabinet <Anne.Martin@cabinet.test> ▾")
        click("Perso <anne@perso.test>")
        // Switching the sending account swaps the signature in the body.
        waitUntil { reply.peek<String>("text").startsWith("\n\n-- \nSig B\n\nLe ") }
        click("📎")
        // 15 MB fits the 20 Mo limit, but adding 6 MB would make 21 MB, so the second file is
        // refused and only the first stays.
        pick(file("a.bin", 15_000_000), file("b.bin", 6_000_000))
        waitFor("Pièces jointes trop lourdes (20 Mo au plus).")
        assertEquals(listOf("a.bin"), reply.peek<List<PickedFile>>("attached").map { it.name })
    }

    @Test
    fun theListDatesItsRowsAndNeverShowsAMessageTwice() {
        openMail()
        // whenLabel gives the time of day for now, day and month for an earlier day this year, a
        // short day.month.year for last year, and an empty label for an unparseable string.
        val label = MailModel::class.java.getDeclaredMethod("whenLabel", String::class.java).apply { isAccessible = true }
        fun label(iso: String) = label.invoke(mail, iso) as String
        val now = T.now()
        assertEquals(T.hm(now), label(now.toString()))
        val today = T.today()
        // Yesterday is used only while it falls in the current year; on the first day of the year
        // the day-month check is skipped.
        val earlier = T.local(now).let { if (it.date.dayOfYear > 1) T.plusDays(today, -1) else today }
        if (earlier != today) assertEquals(T.dayMonth(earlier), label(T.iso(T.startOfDay(earlier))))
        val lastYear = today.minus(1, DateTimeUnit.YEAR)
        assertEquals(T.dmyShort(lastYear), label(T.iso(T.startOfDay(lastYear))))
        assertEquals("", label("jamais"))

        // A message reaching the inbox between two pages pushes page 1's last one onto page 2.
        runBlocking { app.api.post("/api/mail/m/1/move", jo("folder" to "Sent", "uids" to listOf(2), "target" to "INBOX")) }
        click("Charger plus (5)")
        waitFor("Charger plus (1)")
        // Still 25 rows with 25 distinct uids: the row repeated at the page boundary is dropped,
        // and one message remains to load.
        assertEquals(25, listed().map { it.str("uid") }.distinct().size)
        assertEquals(25, listed().size)
    }
}
