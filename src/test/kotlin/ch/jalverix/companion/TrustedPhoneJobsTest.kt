/*
 * Drives the trusted-phone flows end to end under Robolectric. Each test signs in through the
 * harness, acts on the Compose screen by its visible French labels, answers the fingerprint
 * prompt, then checks both the app's state and the server's records. Most tests enrol first,
 * because fingerprint sign-in, computer approvals and the app lock all start from a registered
 * device. Moving the launched activity through lifecycle states simulates leaving and returning to
 * the app. Reflection or a proxied Platform supplies inputs the UI cannot produce.
 */
package ch.jalverix.companion

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** Jobs 9–13: enrol, disable / take over, fingerprint sign-in, approve a computer's sign-in, app lock. */
@RunWith(AndroidJUnit4::class)
class TrustedPhoneJobsTest : JobHarness() {
    @Test
    fun theFirstHomeScreenOffersTheFingerprintOnceAndEnrolsThePhone() {
        // The offer dialog must appear right after this first sign-in; enrolling is then checked
        // both in the app and as exactly one device row on the server.
        signIn(offer = true)
        waitFor("Connexion par empreinte")
        click("Activer")
        finger()
        waitFor("Empreinte activée : ce téléphone approuvera vos connexions.")
        assertEquals(1, server.devices().size)
        assertTrue(app.device.isMine())
        // After the restart the session resumes, so the next fingerprint answers the app lock
        // rather than a sign-in. The null dialog shows the offer is not made a second time.
        restart()
        finger() // the app lock of the resumed session
        waitUntil { !app.lock.locked }
        assertNull(app.dialog)
    }

    @Test
    fun laterMeansNeverAgainAndTheLockIconStillOffersIt() {
        signIn(offer = true)
        // Declining has to persist across a restart: the home screen comes back with no dialog,
        // yet enrol() can still register the phone afterwards.
        click("Plus tard")
        restart()
        waitFor("Aujourd'hui")
        assertNull(app.dialog)
        enrol()
        assertEquals(1, server.devices().size)
    }

    @Test
    fun withoutAUsableSensorNothingIsOfferedAndTheLockIconSaysWhy() {
        // Robolectric's biometric shadow reports that nothing can authenticate. The offer must
        // then be skipped without setting fingerprint_offered, and the lock icon explains why
        // instead.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        signIn(offer = true)
        assertNull(app.dialog)
        assertFalse(context.prefs("ui").bool("fingerprint_offered"))
        compose.onNodeWithContentDescription("Empreinte").performClick()
        waitFor("Aucune empreinte enregistrée sur ce téléphone (ou capteur indisponible) : ajoutez-en une dans les paramètres du téléphone, puis revenez ici.")
    }

    @Test
    fun theLockIconDisablesTheFingerprint() {
        signIn()
        enrol()
        compose.onNodeWithContentDescription("Empreinte").performClick()
        click("Désactiver")
        waitFor("Empreinte désactivée sur ce téléphone.")
        // A device id of 0 is how the app records having no enrolled phone. The empty server list
        // shows that disabling also removed the registration remotely.
        assertEquals(0, app.device.id())
        assertTrue(server.devices().isEmpty())
    }

    @Test
    fun aPhoneTrustedByAnotherAccountIsTakenOver() {
        signIn("sophie.roux@cabinet.test", "sophie-pass")
        enrol()
        signOut()
        // Sophie's sign-out is followed by a fingerprint prompt; cancelling it falls back to the
        // password form, so Anne can sign in on the same phone.
        finger { ShadowBiometricPrompt.cancelCurrentSession() }
        field("E-mail").performTextReplacement("anne.martin@cabinet.test")
        field("Mot de passe").performTextInput("anne-pass")
        click("Se connecter")
        waitFor("Aujourd'hui")
        compose.onNodeWithContentDescription("Empreinte").performClick()
        waitFor("Ce téléphone est déjà le téléphone de confiance de Sophie Roux. L'activer pour vous le retire à ce compte.")
        click("Activer pour moi")
        finger()
        // user_id 1 is Anne in the seeded data, so the server now ties the device to her, and
        // isMine confirms the app's own record switched as well.
        waitUntil { server.devices().any { it.int("user_id") == 1 } }
        waitUntil { app.device.isMine() }
    }

    @Test
    fun theFingerprintSignsInWithoutAPassword() {
        signIn()
        enrol()
        signOut()
        finger()
        waitFor("Aujourd'hui")
        // userId 1 is the account signIn() uses (Anne in the seeded data), reached here with no
        // password typed.
        assertEquals(1, app.session.userId)
        assertTrue(app.top is MainScreen)
    }

    @Test
    fun anEnrolledAccountWithTheCodeStepGetsTheFingerprintInstead() {
        // signInWithCode goes through the account that has the code step (user 2). Once that
        // account is enrolled, its password leads to a fingerprint prompt instead of the code.
        signInWithCode()
        click("Plus tard")
        enrol()
        signOut()
        finger { ShadowBiometricPrompt.cancelCurrentSession() }
        field("Mot de passe").performTextInput("luc-pass")
        click("Se connecter")
        finger()
        waitFor("Aujourd'hui")
        assertEquals(2, app.session.userId)
    }

    @Test
    fun aPhoneTheServerNoLongerKnowsIsForgotten() {
        signIn()
        enrol()
        // Deleting the device straight through the API makes the server forget it behind the app's
        // back. After sign-out the app must notice, reset its id to 0 and hide the fingerprint
        // unlock.
        runBlocking { app.api.delete("/api/companion/devices/${app.device.id()}") }
        signOut()
        waitFor("Ce téléphone n'est plus un téléphone de confiance : connectez-vous avec le mot de passe.")
        assertEquals(0, app.device.id())
        assertFalse(shows("Déverrouiller avec l'empreinte"))
    }

    /**
     * Replays a return to the foreground, STARTED then RESUMED, which the tests use to trigger the
     * app's on-resume checks for pending approvals and the lock.
     */
    private fun comeBack() {
        launched.moveToState(Lifecycle.State.STARTED)
        launched.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun aComputersSignInIsApprovedOrRefusedOnThePhone() {
        signIn()
        enrol()
        // Only the id is kept for the first request; the app is expected to find it by itself when
        // it resumes.
        val (first, _) = server.newApproval(1)
        comeBack()
        waitFor("Un ordinateur demande à se connecter au compte de Anne Martin.")
        click("Approuver avec l'empreinte")
        finger()
        waitFor("Connexion approuvée.")
        assertEquals("approved", server.approvalStatus(first))
        // A pending request is shown once: closed without an answer, it does not come back.
        val (second, secondKey) = server.newApproval(1)
        back()
        waitFor("Refuser")
        back()
        comeBack()
        assertTrue(app.top is MainScreen)
        // Because a dismissed request does not reappear, the test opens it directly with its id
        // and key to exercise the refuse path.
        launched.onActivity { app.open("approve", second, secondKey) }
        click("Refuser")
        waitFor("Connexion refusée.")
        assertEquals("refused", server.approvalStatus(second))
    }

    @Test
    fun afterTwoMinutesAwayTheLockedScreensAreCoveredUntilUnlocked() {
        signIn()
        enrol()
        comeBack()
        assertFalse(shows("JalveRix est verrouillé"))
        launched.moveToState(Lifecycle.State.STARTED)
        // lastSeen is set 121 s back, one second past the two-minute limit in the test's name, so
        // the resume that follows must lock.
        AppLock::class.java.getDeclaredField("lastSeen").apply { isAccessible = true }.setLong(app.lock, T.millis() - 121_000)
        launched.moveToState(Lifecycle.State.RESUMED)
        waitFor("JalveRix est verrouillé")
        finger()
        waitUntil { !shows("JalveRix est verrouillé") }
        signOut()
        finger { ShadowBiometricPrompt.cancelCurrentSession() }
        // With no signed-in session, the same 121-second absence must leave the lock off and no
        // lock screen shown.
        launched.moveToState(Lifecycle.State.STARTED)
        AppLock::class.java.getDeclaredField("lastSeen").apply { isAccessible = true }.setLong(app.lock, T.millis() - 121_000)
        launched.moveToState(Lifecycle.State.RESUMED)
        assertFalse(app.lock.locked)
        assertFalse(shows("JalveRix est verrouillé"))
    }

    /** The platform as it is, but for the fingerprint's answer. */
    private fun deviceAnswering(result: SignResult): Pair<App, Device> {
        val real = app.platform
        // A JDK dynamic proxy forwards every Platform call to the real platform except sign, which
        // returns the canned result. args is null for methods without parameters, hence the
        // empty-array fallback. A fresh App built on the proxy yields a Device whose signing
        // outcome the test controls.
        val platform = Proxy.newProxyInstance(Platform::class.java.classLoader, arrayOf(Platform::class.java)) { _, method, args ->
            if (method.name == "sign") result else method.invoke(real, *(args ?: emptyArray()))
        } as Platform
        return App(platform).let { it to it.device }
    }

    @Test
    fun signingResultsAndWhoseDeviceThisIs() {
        signIn()
        enrol()
        assertTrue(app.device.isMine())
        val devicePrefs = context.prefs("device")
        // Another stored server address makes the phone no longer count as this session's trusted
        // device.
        devicePrefs.putStr("server", "http://127.0.0.1:9")
        assertFalse(app.device.isMine())
        // Two automatic addresses count as the same server (nothing is called meanwhile).
        devicePrefs.putStr("server", Session.DEFAULT_SERVER)
        app.session.server = Session.REMOTE_SERVER
        assertTrue(app.device.isMine())
        app.session.server = server.url
        // With the server matching again, a different stored user id (3) must also make isMine
        // false.
        devicePrefs.putInt("user_id", 3)
        assertFalse(app.device.isMine())

        // Cancelled gives null silently, Failed gives null and shows its message in that App's
        // snackbar, and Signed returns the signature text unchanged.
        val (_, cancelled) = deviceAnswering(SignResult.Cancelled)
        assertNull(runBlocking { cancelled.sign("t", "s", "m") })
        val (failingApp, failing) = deviceAnswering(SignResult.Failed("Capteur indisponible"))
        assertNull(runBlocking { failing.sign("t", "s", "m") })
        waitUntil { failingApp.snackbar.currentSnackbarData?.visuals?.message == "Capteur indisponible" }
        assertEquals("sig", runBlocking { deviceAnswering(SignResult.Signed("sig")).second.sign("t", "s", "m") })
        // None of those outcomes may clear the enrolment the main app still sees.
        assertTrue(app.device.id() > 0)

        // Invalidated gives null and warns in the snackbar. It also clears the device id, which
        // the main app then reads as 0, so the device record is shared between the two App
        // instances.
        val (invalidApp, invalidated) = deviceAnswering(SignResult.Invalidated)
        assertNull(runBlocking { invalidated.sign("t", "s", "m") })
        waitUntil { invalidApp.snackbar.currentSnackbarData?.visuals?.message?.startsWith("Les empreintes du téléphone ont changé") == true }
        assertEquals(0, app.device.id())
    }
}
