/*
 * Covers sign-in and the life of a session through the UI the harness launches. Each test types
 * into fields found by label, taps by visible text, and then checks three things: the screen on
 * top of the app's stack, the session values, and the messages shown. Server-side switches such as
 * revokeTokens, ticketMaxAgeMillis and latestVersion set up the rejection, expiry and update cases
 * before the UI acts.
 */
package ch.jalverix.companion

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 1–8: sign-in, code step, resume, server choice, sign-out, expiry, update, back. */
@RunWith(AndroidJUnit4::class)
class SessionJobsTest : JobHarness() {
    @Test
    fun signInOpensTheAgendaAndAWrongPasswordShowsTheServersDetail() {
        launch()
        field("E-mail").performTextInput("anne.martin@cabinet.test")
        field("Mot de passe").performTextInput("faux")
        click("Se connecter")
        // The server's own message is shown and the login screen stays on top.
        waitFor("E-mail ou mot de passe incorrect.")
        assertTrue(app.top is LoginScreen)
        field("Mot de passe").performTextClearance()
        field("Mot de passe").performTextInput("anne-pass")
        click("Se connecter")
        // A correct password lands on the agenda, and the session holds the user's id and name.
        waitFor("Aujourd'hui")
        assertEquals(1, app.session.userId)
        assertEquals("Anne Martin", app.session.userName)
    }

    @Test
    fun theCodeStepSignsInWithTheCode() {
        signInWithCode()
        assertEquals(2, app.session.userId)
    }

    @Test
    fun anExpiredTicketReturnsToTheFirstStep() {
        val login = codeStep()
        // The code is read from the server for the ticket the first step produced.
        val code = server.codeFor(login.ticket!!)!!
        // Tickets now expire at once, so even the correct code arrives too late.
        server.ticketMaxAgeMillis = 0
        field("Code de double authentification").performTextInput(code)
        click("Valider le code")
        waitFor("Délai", substring = true)
        waitFor("Se connecter")
        // The expired ticket is cleared and the code field is gone, back at the first step.
        assertNull(login.ticket)
        assertFalse(shows("Code de double authentification"))
    }

    @Test
    fun aSavedSessionResumesAndAnUnknownTokenShowsTheForm() {
        signIn()
        restart()
        waitFor("Aujourd'hui")
        assertTrue(app.top is MainScreen)
        // With tokens revoked, resuming fails and the saved token is dropped.
        server.revokeTokens()
        restart()
        waitFor("Se connecter")
        assertNull(app.session.token)
    }

    @Test
    fun theServerChoiceTogglesBetweenAutomaticAndAnotherAddress() {
        launch()
        waitFor("Adresse du serveur")
        click("Automatique")
        waitFor("Au cabinet ou à l'extérieur : l'adresse est choisie toute seule.")
        assertFalse(shows("Adresse du serveur"))
        // Automatic hides the address field and keeps an address that Session counts as automatic.
        assertTrue(Session.auto((app.top as LoginScreen).server))
        click("Autre adresse")
        field("Adresse du serveur").performTextInput(server.url)
        field("E-mail").performTextInput("anne.martin@cabinet.test")
        field("Mot de passe").performTextInput("anne-pass")
        click("Se connecter")
        waitFor("Aujourd'hui")
        // The typed address is used as given for sign-in.
        assertEquals(server.url, app.session.server)
    }

    @Test
    fun signOutReturnsToTheLoginScreen() {
        signIn()
        // The icon opens a confirmation whose button carries the same label.
        compose.onNodeWithContentDescription("Déconnexion").performClick()
        click("Déconnexion")
        waitFor("Se connecter")
        assertNull(app.session.token)
        // Only the login screen is left on the stack.
        assertEquals(1, app.stack.size)
    }

    @Test
    fun a401InAnyScreenCallEndsTheSession() {
        signIn()
        server.revokeTokens()
        // Any call answered with 401 ends the session; refreshing is what triggers one here.
        compose.onNodeWithContentDescription("Actualiser").performClick()
        waitFor("Session expirée : reconnectez-vous.")
        waitFor("Se connecter")
        assertNull(app.session.token)
    }

    @Test
    fun aNewerVersionIsOfferedThenDownloadedForTheInstaller() {
        server.latestVersion = "1.2.0"
        launch()
        waitFor("JalveRix 1.2.0 est disponible (installée : 1.0.0). Installer maintenant ?")
        // Plus tard closes the offer without starting the installer.
        click("Plus tard")
        waitUntil { app.dialog == null }
        assertNull(shadowOf(context).peekNextStartedActivity())
        // The offer comes back on the next start; Installer hands the package to the installer
        // through the FileProvider.
        restart()
        click("Installer")
        waitUntil { shadowOf(context).peekNextStartedActivity() != null }
        val intent = shadowOf(context).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("ch.jalverix.companion.fileprovider", intent.data!!.authority)
    }

    @Test
    fun backClosesADialogThenLetsComposeAskThenPops() {
        signIn()
        compose.onNodeWithContentDescription("Déconnexion").performClick()
        waitUntil { app.dialog != null }
        // Back first closes the open dialog and leaves the screen in place.
        back()
        waitUntil { app.dialog == null }
        assertTrue(app.top is MainScreen)
        click("Mail")
        compose.onNodeWithContentDescription("Nouveau message").performClick()
        field("À").performTextInput("sophie.roux@cabinet.test")
        // With a recipient typed, back asks before discarding the draft.
        back()
        click("Abandonner")
        waitUntil { app.top is MainScreen }
        // Back on the main screen does not pop it.
        back()
        assertTrue(app.top is MainScreen)
    }
}
