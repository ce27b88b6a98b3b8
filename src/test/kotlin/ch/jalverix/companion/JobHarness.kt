package ch.jalverix.companion

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.ClinicServer
import stubs.FakeAndroidKeyStore

/** Shared setup of the job tests: the stand-in server in-process, a fresh app, sign-in as a user would. */
abstract class JobHarness {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var server: ClinicServer
    private var scenario: ActivityScenario<MainActivity>? = null
    val context: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() {
        Robolectric.setupContentProvider(AndroidContextProvider::class.java)
        FakeAndroidKeyStore.install()
        forgetApp()
        server = ClinicServer().start()
        // The address the login screen's "Autre adresse" field keeps, pointing the app at the stand-in.
        context.prefs("session").putStr("server", server.url)
    }

    @After
    fun stopServer() {
        scenario?.close()
        server.stop()
        FakeAndroidKeyStore.uninstall()
    }

    /** MainActivity keeps its App for the whole process: a new start begins from none. FileProvider keeps the
     *  folders of the first test's app for the whole process too, where each test has its own. */
    private fun forgetApp() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        for (field in listOf("app", "platform")) MainActivity::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }

    /** The app's process ends and starts again, with what it saved. */
    fun restart(intent: Intent? = null): ActivityScenario<MainActivity> {
        scenario?.close()
        forgetApp()
        return launch(intent)
    }

    val launched: ActivityScenario<MainActivity> get() = scenario!!

    /** A tapped notification's intent reaches a new MainActivity of the same running app. */
    fun deliver(intent: Intent): ActivityScenario<MainActivity> {
        scenario?.close()
        return launch(intent)
    }

    fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    val app: App get() = MainActivity::class.java.getDeclaredField("app").apply { isAccessible = true }.get(null) as App

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        (if (intent != null) ActivityScenario.launch<MainActivity>(intent) else ActivityScenario.launch(MainActivity::class.java))
            .also { scenario = it }

    /** Signs in through the login form; the fingerprint offer is taken as already made unless [offer]. */
    fun signIn(email: String = "anne.martin@cabinet.test", password: String = "anne-pass", offer: Boolean = false) {
        if (!offer) context.prefs("ui").putBool("fingerprint_offered", true)
        launch()
        field("E-mail").performTextInput(email)
        field("Mot de passe").performTextInput(password)
        click("Se connecter")
        waitFor("Aujourd'hui")
    }

    /** Luc's account has the code step: e-mail and password bring the code field. */
    fun codeStep(): LoginScreen {
        launch()
        field("E-mail").performTextInput("luc.bernard@cabinet.test")
        field("Mot de passe").performTextInput("luc-pass")
        click("Se connecter")
        waitFor("Code de double authentification")
        return app.top as LoginScreen
    }

    /** Luc signs in with the code the server keeps for his ticket. */
    fun signInWithCode() {
        val login = codeStep()
        field("Code de double authentification").performTextInput(server.codeFor(login.ticket!!)!!)
        click("Valider le code")
        waitFor("Aujourd'hui")
    }

    private var lastPrompt: Any? = null

    /** Plays the finger on the next fingerprint prompt (or cancels it, or fails it). */
    fun finger(answer: () -> Unit = { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }) {
        waitUntil { ShadowBiometricPrompt.getCurrentPrompt().let { it != null && it !== lastPrompt } }
        lastPrompt = ShadowBiometricPrompt.getCurrentPrompt()
        answer()
    }

    /** Enrols this phone for the signed-in user through the lock icon. */
    fun enrol() {
        compose.onNodeWithContentDescription("Empreinte").performClick()
        click("Activer")
        finger()
        waitFor("Empreinte activée : ce téléphone approuvera vos connexions.")
    }

    fun signOut() {
        compose.onNodeWithContentDescription("Déconnexion").performClick()
        click("Déconnexion")
        waitFor("Se connecter")
    }

    fun field(label: String): SemanticsNodeInteraction {
        waitFor(label)
        return compose.onNode(hasSetTextAction() and hasText(label))
    }

    /** Scrolls whichever list holds the node with [text] until it is on screen, as a finger would. */
    fun reveal(text: String, substring: Boolean = false) {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        for (i in lists.fetchSemanticsNodes().indices) runCatching { lists[i].performScrollToNode(hasText(text, substring)) }
    }

    fun click(text: String, substring: Boolean = false) {
        if (!shows(text, substring)) reveal(text, substring)
        waitFor(text, substring)
        compose.onNodeWithText(text, substring).apply { runCatching { performScrollTo() } }.performClick()
    }

    fun waitFor(text: String, substring: Boolean = false) = waitUntil {
        shows(text, substring) || compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() ||
            reveal(text, substring).let { shows(text, substring) }
    }

    /** Lets the app and the server work, as time passes, until [condition] holds (10 s at most). */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            compose.mainClock.advanceTimeBy(50)
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "still waiting after 10 s" }
            Thread.sleep(20)
        }
    }

    /** A private member of the app's own classes, read as the screen reads it. */
    @Suppress("UNCHECKED_CAST")
    fun <T> Any.peek(name: String): T {
        val type = this::class.java
        val getter = type.declaredMethods.firstOrNull { it.name == "get" + name.replaceFirstChar(Char::uppercase) && it.parameterCount == 0 }
        if (getter != null) return getter.apply { isAccessible = true }.invoke(this) as T
        val delegate = type.declaredFields.firstOrNull { it.name == "$name\$delegate" }
        if (delegate != null) return (delegate.apply { isAccessible = true }.get(this) as androidx.compose.runtime.State<*>).value as T
        return type.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
    }

    fun shows(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}
