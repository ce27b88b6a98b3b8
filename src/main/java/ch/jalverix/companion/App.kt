/*
 * Holds the app's shared services and UI state, drives navigation over a stack of Screen objects,
 * and defines the Compose root that draws them. App builds the session, API client, device and
 * lock from the Platform and starts on a LoginScreen. Its push, pop, replaceAll and back methods
 * also call lock.check, dispose and shown on screens as they enter or leave. Modals are a single
 * composable lambda in dialog that confirm, choose and prompt replace, and each of their buttons
 * and dismiss actions clears it first. AppRoot draws the top screen, then the lock cover, the
 * dialog and the snackbar, so the dialog and snackbar stay visible over a locked screen.
 */
package ch.jalverix.companion

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** App-wide shared state + minimal back-stack navigation. */
class App(val platform: Platform) {
    /**
     * Initializers run in declaration order, so Api gets an already built session. Device and
     * AppLock receive this before scope, snackbar, stack and the init block exist, so their
     * constructors must not touch those members.
     */
    val session = Session(platform.prefs("session"))
    val api = Api(session, platform.http)
    val device = Device(this)
    internal val lock = AppLock(this)

    /**
     * Main-dispatcher scope used only to time toasts in this file.
     */
    val scope = MainScope()
    val snackbar = SnackbarHostState()
    /**
     * The running toast coroutine; a new toast cancels it so an older timer cannot dismiss the
     * newer message.
     */
    private var toastJob: Job? = null

    /** Nav stack; top = current screen. */
    val stack = mutableStateListOf<Screen>()

    /** Current modal (set by confirm/prompt/choose). */
    var dialog by mutableStateOf<(@Composable () -> Unit)?>(null)

    /** True while the app is in the foreground. */
    var foreground by mutableStateOf(true)
        /**
         * Only resumed and paused change this flag.
         */
        private set

    /** Chat to open once a MainScreen becomes the root. */
    private var pendingChat: Pair<Int, String>? = null

    /** Shared flags: update check done, approval ids already shown. */
    internal var updateChecked = false
    internal val shownApprovals = mutableSetOf<Int>()

    init {
        // The stack is never empty after construction, because pop keeps the root and replaceAll
        // pushes its screen right after clearing.
        stack += LoginScreen(this)
    }

    val top: Screen? get() = stack.lastOrNull()

    fun push(s: Screen) {
        stack += s
        // Only a screen marked locked triggers a lock check on entry.
        if (s.locked) lock.check()
    }

    fun pop() {
        // The root is never removed. For example, popping [Login, Main, Chat] disposes Chat and
        // calls Main.shown() again.
        if (stack.size > 1) {
            stack.removeAt(stack.lastIndex).dispose()
            top?.shown()
        }
    }

    /** Replaces the stack with [s], keeping any open ApproveScreens on top;
     * a MainScreen also gets the pending chat pushed. */
    fun replaceAll(s: Screen) {
        // ApproveScreens are set aside and not disposed, while all other screens are. For example,
        // [Main, Chat, Approve] with replaceAll(Login) gives [Login, Approve]. With a MainScreen
        // and a pending chat, it gives [Main, Chat, Approve].
        val approvals = stack.filterIsInstance<ApproveScreen>()
        stack.filterNot { it is ApproveScreen }.forEach { it.dispose() }
        stack.clear()
        stack += s
        if (s is MainScreen) pendingChat?.let { (id, title) -> stack += ChatScreen(this, id, title) }
        // Cleared even when s is not a MainScreen, so a chat requested before login is dropped if
        // the next root is not a MainScreen.
        pendingChat = null
        stack += approvals
        // Only the new root is checked; the re-added approvals and chat do not trigger their own
        // check.
        if (s.locked) lock.check()
    }

    fun back() {
        // An open dialog takes the back press first and is cleared without running any of its
        // onCancel callbacks.
        if (dialog != null) {
            dialog = null
            return
        }
        val top = top
        // A screen returning true from onBack consumes the press and nothing is popped.
        if (top != null && top.onBack()) return // screen intercepted
        pop()
    }

    /** True when back() would do something other than leave the root screen. */
    val canGoBack: Boolean get() = dialog != null || stack.size > 1 || top?.interceptsBack == true

    // ── App lifecycle ───────────────────────────────────────────────────
    fun resumed() {
        // The lock is checked before the top screen is told it is shown again.
        foreground = true
        lock.check()
        top?.shown()
    }

    fun paused() {
        foreground = false
        lock.paused()
    }

    // ── Services ────────────────────────────────────────────────────────
    fun toast(message: String, long: Boolean = true) {
        // The snackbar is shown as Indefinite and dismissed by hand so the duration can be 3500 or
        // 2000 ms. showSnackbar suspends until dismissal, so it runs in a child coroutine, which
        // cancelling toastJob also cancels. For example, toast("x", long = false) is dismissed
        // after 2000 ms unless a newer toast replaces it first.
        toastJob?.cancel()
        toastJob = scope.launch {
            snackbar.currentSnackbarData?.dismiss()
            launch { snackbar.showSnackbar(message, duration = SnackbarDuration.Indefinite) }
            delay(if (long) 3500L else 2000L)
            snackbar.currentSnackbarData?.dismiss()
        }
    }

    fun sessionExpired() {
        // The session is cleared before the login screen is built, and autoResume = false is
        // passed to that screen. Open ApproveScreens stay on top because replaceAll keeps them.
        session.signOut()
        toast("Session expirée : reconnectez-vous.")
        replaceAll(LoginScreen(this, autoResume = false))
    }

    /**
     * For "chat", the ChatScreen is pushed if a MainScreen is anywhere in the stack. Otherwise it
     * is deferred only when a token exists, and dropped when there is none. "approve" always
     * pushes, and any other kind is ignored.
     */
    fun open(kind: String, id: Int, extra: String) {
        if (kind == "chat") {
            // An empty extra gives the default team chat title.
            val title = extra.ifEmpty { "Chat de l'équipe" }
            if (stack.any { it is MainScreen }) push(ChatScreen(this, id, title))
            else if (session.token != null) pendingChat = id to title // opened once MainScreen is shown
        } else if (kind == "approve") {
            push(ApproveScreen(this, id, extra))
        }
    }

    // ── Modals ──────────────────────────────────────────────────────────
    fun closeDialog() {
        // Clears the modal without running any cancel callback.
        dialog = null
    }

    fun confirm(
        message: String,
        ok: String,
        title: String? = null,
        cancel: String? = "Annuler", // null ⇒ no cancel button
        neutral: String? = null, // optional third button
        onCancel: () -> Unit = {},
        onNeutral: () -> Unit = {},
        onOk: () -> Unit,
    ) {
        // Tapping outside runs onCancel just like the cancel button. Every button clears dialog
        // before its callback, so a callback may open a new modal.
        dialog = {
            AlertDialog(
                onDismissRequest = {
                    dialog = null
                    onCancel()
                },
                title = title?.let { { Text(it) } },
                text = { Text(message, fontSize = 15.sp) },
                confirmButton = {
                    TextButton(onClick = {
                        dialog = null
                        onOk()
                    }) { Text(ok) }
                },
                dismissButton = {
                    Row {
                        // Neutral and cancel share the dismiss slot, with neutral placed before
                        // cancel. With both null the row is empty.
                        if (neutral != null) {
                            TextButton(onClick = {
                                dialog = null
                                onNeutral()
                            }) { Text(neutral) }
                        }
                        if (cancel != null) {
                            TextButton(onClick = {
                                dialog = null
                                onCancel()
                            }) { Text(cancel) }
                        }
                    }
                },
            )
        }
    }

    /** List picker; with [selected], rows show radio buttons. */
    fun choose(
        title: String?,
        items: List<String>,
        selected: Int? = null,
        cancel: String? = null,
        onCancel: () -> Unit = {},
        onPick: (Int) -> Unit,
    ) {
        // onPick receives the index into items. There is no confirm button, so a row, the optional
        // cancel button or an outside tap closes the dialog.
        dialog = {
            AlertDialog(
                onDismissRequest = {
                    dialog = null
                    onCancel()
                },
                title = title?.let { { Text(it) } },
                text = {
                    LazyColumn(Modifier.heightIn(max = 420.dp)) {
                        itemsIndexed(items) { i, item ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        dialog = null
                                        // A tap picks at once, with no separate confirm step.
                                        onPick(i)
                                    }
                                    .padding(vertical = if (selected == null) 12.dp else 2.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Radios appear only when selected is given. For example, selected
                                // = 1 with items [a, b, c] checks b, while an index outside the
                                // list checks none.
                                if (selected != null) {
                                    RadioButton(
                                        selected = i == selected,
                                        onClick = {
                                            dialog = null
                                            onPick(i)
                                        },
                                    )
                                }
                                Text(item, fontSize = 16.sp)
                            }
                        }
                    }
                },
                confirmButton = {},
                dismissButton = cancel?.let { c ->
                    {
                        TextButton(onClick = {
                            dialog = null
                            onCancel()
                        }) { Text(c) }
                    }
                },
            )
        }
    }

    fun prompt(title: String, hint: String, ok: String, keyboard: KeyboardType = KeyboardType.Text, onOk: (String) -> Unit) {
        // The field's text lives inside the dialog composition and starts empty. OK passes it
        // unchanged, even when empty, and cancel or dismiss call nothing.
        dialog = {
            val value = remember { mutableStateOf("") }
            AlertDialog(
                onDismissRequest = { dialog = null },
                title = { Text(title) },
                text = {
                    OutlinedTextField(
                        value = value.value,
                        onValueChange = { value.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(hint) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        dialog = null
                        onOk(value.value)
                    }) { Text(ok) }
                },
                dismissButton = { TextButton(onClick = { dialog = null }) { Text("Annuler") } },
            )
        }
    }
}

/** Racine UI : applique le thème et empile les couches — écran, barre de statut
 *  teintée, écran de verrouillage, dialogue modal et snackbar. */
@Composable
fun AppRoot(app: App) {
    // The back handler is enabled only while canGoBack is true; otherwise app.back() is not
    // called.
    JalveRixTheme {
        // Bouton Précédent : revient en arrière dans la pile de navigation.
        app.platform.BackHandler(app.canGoBack) { app.back() }

        // Children draw in order, so each later layer covers the earlier ones.
        Box(Modifier.fillMaxSize().background(C.bg)) {
            // Barre de statut teintée.
            Box(
                Modifier.fillMaxWidth()
                    .windowInsetsTopHeight(WindowInsets.statusBars)
                    .background(C.brandDark)
            )

            // Écran courant : remplit tout, à l'abri des insets système ; passe
            // au-dessus du clavier lorsqu'il s'ouvre.
            Box(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
                // Only the top screen is composed; screens lower in the stack draw nothing.
                app.top?.Content()
            }

            // Écran de verrouillage, si l'écran courant l'exige.
            if (app.lock.locked && app.top?.locked == true) LockCover(app)

            // Dialogue modal, au-dessus du verrouillage.
            app.dialog?.invoke()

            // Snackbar, ancrée en bas de l'écran.
            SnackbarHost(
                app.snackbar,
                modifier = Modifier.align(Alignment.BottomCenter).safeDrawingPadding()
                    .padding(bottom = 64.dp)
            )
        }
    }
}

/** Écran de verrouillage. Avale les touches pour qu'elles ne traversent pas
 *  vers le contenu masqué. */
@Composable
private fun LockCover(app: App) {
    // The empty clickable consumes taps so they do not reach the hidden screen below.
    Column(
        Modifier.fillMaxSize().background(C.brand)
            .clickable { }
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("🔒", color = Color.White, fontSize = 48.sp, textAlign = TextAlign.Center)
        Text("JalveRix est verrouillé", color = Color.White, fontSize = 18.sp,
            textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        // Unlocking is delegated to the lock's own prompt.
        Button(
            onClick = { app.lock.prompt() },
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White, contentColor = C.brand)
        ) { Text("Déverrouiller") }
    }
}
