/*
 * Shows the sign-in form and runs a non-blocking update check once per session. LoginScreen either
 * resumes a stored token by calling /api/auth/me, or shows the form. go() picks a server and posts
 * the password. It then finishes, hands the second step to the device fingerprint sign-in, or
 * stores a ticket and asks for the code, which the next go() posts. Every successful path ends in
 * signedIn, which fills the session, unlocks the app and replaces the screen stack with
 * MainScreen. busy disables the buttons while a request is pending.
 */
package ch.jalverix.companion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Vérifie une éventuelle nouvelle version (non bloquant, une fois par session).
fun checkForUpdate(app: App, screen: Screen) {
    if (app.updateChecked) return
    // The flag is set before launching so that calls made while a check is running start nothing.
    // It is cleared only on an error or a returned message, which lets a later call retry.
    app.updateChecked = true
    screen.scope.launch {
        // A thrown error resets the flag and a null result simply stops, leaving the flag set for
        // the rest of the session.
        val remote = try { app.platform.newerVersion(app.api) } catch (e: Exception) { app.updateChecked = false; return@launch } ?: return@launch
        app.confirm("JalveRix $remote est disponible (installée : ${app.platform.versionName}). Installer maintenant ?",
            ok = "Installer", title = "Nouvelle version disponible", cancel = "Plus tard") {
            app.toast("Téléchargement de la mise à jour…", false)
            // The install runs in the app's scope, not in this screen's scope.
            app.scope.launch {
                val msg = app.platform.installUpdate(app.api)
                if (msg != null) {
                    // Un message en retour réautorise le contrôle et est affiché.
                    app.updateChecked = false
                    app.toast(msg)
                }
            }
        }
    }
}

// Écran de connexion : adresse, e-mail, mot de passe, puis la double
// authentification — code à 6 chiffres ou empreinte sur ce téléphone.

class LoginScreen(app: App, autoResume: Boolean = true) : Screen(app) {
    /**
     * Keeps the automatic fingerprint prompt to one attempt per LoginScreen instance, even if its
     * branch leaves composition and enters it again.
     */
    private var fingerTried = false
    override val locked = false
    /**
     * While true, Content shows only a placeholder, during the check of the stored token.
     */
    private var checking by mutableStateOf(false)

    internal var server by mutableStateOf(session.server)
    private var email by mutableStateOf(session.email)
    internal var password by mutableStateOf("")
        private set
    internal var code by mutableStateOf("")
    /**
     * A non-null ticket means the code step: the password field is disabled, the code field is
     * shown, and the button posts the code.
     */
    internal var ticket by mutableStateOf<String?>(null)
    internal var busy by mutableStateOf(false)

    init {
        // With autoResume false, any stored token is ignored and the form is shown straight away.
        if (autoResume && session.token != null) {
            // Jeton déjà là : on repart droit, sans mot de passe.
            checking = true
            scope.launch {
                try {
                    api.get("/api/auth/me")
                    openMain()
                } catch (e: Exception) {
                    // Only a 401 clears the session. Other failures, such as network errors, keep
                    // the token and show the form, and the update check runs only on this path.
                    if (e is ApiError && e.status == 401) session.signOut()
                    checking = false
                    checkUpdate()
                }
            }
        } else {
            checkUpdate()
        }
    }

    private fun checkUpdate() = checkForUpdate(app, this)

    @Composable
    override fun Content() {
        if (checking) {
            Empty("Connexion…")
            return
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Txt("JalveRix", 30.sp, true, C.brand)
            Txt("Companion", 15.sp, color = C.muted)
            Spacer(Modifier.height(16.dp))

            // "Automatique" laisse l'application choisir l'adresse du serveur.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Tapping "Automatique" sets the default address. Tapping "Autre adresse" clears
                // the field only when it is still automatic, so an address the user typed is not
                // wiped by a second tap.
                val auto = Session.auto(server)
                Toggle("Automatique", auto) { server = Session.DEFAULT_SERVER }
                Toggle("Autre adresse", !auto) { if (auto) server = "" }
            }
            if (!Session.auto(server)) {
                Field("Adresse du serveur", server, { server = it }, KeyboardType.Uri)
            } else {
                Txt(
                    "Au cabinet ou à l'extérieur : l'adresse est choisie toute seule.",
                    12.sp,
                    color = C.muted,
                )
            }

            Field("E-mail", email, { email = it }, KeyboardType.Email)
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Mot de passe") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                enabled = ticket == null,
                modifier = Modifier.fillMaxWidth(),
            )
            if (ticket != null) {
                Field("Code de double authentification", code, { code = it }, KeyboardType.Number)
            }

            Button(
                onClick = { go() },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (ticket != null) "Valider le code" else "Se connecter") }

            Txt(
                "Hors du cabinet, la double authentification est obligatoire : " +
                    "l'empreinte sur ce téléphone (sans mot de passe), ou le code à 6 chiffres.",
                12.sp,
                color = C.muted,
            )

            // Retour rapide : ce téléphone est déjà enregistré.
            if (app.device.id() > 0) {
                Spacer(Modifier.height(8.dp))
                Txt(app.device.userName(), 14.sp, true, align = TextAlign.Center)
                Button(
                    onClick = { fingerprint() },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Déverrouiller avec l'empreinte") }
                // Proposée une seule fois d'elle-même.
                LaunchedEffect(Unit) {
                    // LaunchedEffect(Unit) runs each time this branch enters composition; the flag
                    // stops it from prompting a second time.
                    if (!fingerTried) {
                        fingerTried = true
                        fingerprint()
                    }
                }
            }
        }
    }

    @Composable
    private fun Toggle(label: String, on: Boolean, onClick: () -> Unit) {
        if (on) Button(onClick) { Text(label) } else OutlinedButton(onClick) { Text(label) }
    }

    @Composable
    private fun Field(label: String, value: String, onChange: (String) -> Unit, keyboard: KeyboardType) {
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            label = { Text(label) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
            modifier = Modifier.fillMaxWidth(),
        )
    }

    private fun go() {
        session.server = server.trim()
        session.email = email.trim()
        busy = true
        // The ticket is copied before launching, so the branch this request takes stays fixed even
        // if the field changes while it suspends.
        val ticket = ticket
        scope.launch {
            try {
                if (ticket == null) {
                    // The server is picked only at the password step; the code step reuses the
                    // server chosen then.
                    api.pickServer()
                    server = session.server // une autre adresse a pu être choisie
                }
                val data = if (ticket == null) {
                    api.form("/api/auth/login", mapOf("username" to session.email, "password" to password))
                } else {
                    api.post("/api/auth/login/totp", jo("ticket" to ticket, "code" to code.trim()))
                }.asObj()
                // busy is cleared here before signedIn or fingerprint runs; fingerprint sets it
                // again itself.
                busy = false
                // A missing totp_required reads as false and is treated as a finished sign-in.
                if (!data.bool("totp_required")) {
                    signedIn(data)
                    return@launch
                }
                // Ce téléphone est enregistré pour ce compte : la seconde étape
                // passe par l'empreinte.
                if (app.device.id() > 0 && app.device.email().equals(session.email, true)) {
                    // When this phone is registered to the same e-mail, compared
                    // case-insensitively, the fingerprint replaces the code and the ticket stays
                    // null.
                    fingerprint()
                    return@launch
                }
                this@LoginScreen.ticket = data.str("ticket")
            } catch (e: Exception) {
                busy = false
                // During the code step, a 401 whose message contains "Délai" drops the ticket and
                // the code, so the next press starts again from the password. Any other error
                // keeps the ticket so the code can be retried.
                if (this@LoginScreen.ticket != null && e is ApiError && e.status == 401 &&
                    e.message?.contains("Délai") == true
                ) {
                    this@LoginScreen.ticket = null
                    code = ""
                }
                app.toast(e.message ?: "Connexion impossible")
            }
        }
    }

    // Connexion par l'empreinte enregistrée sur ce téléphone.
    internal fun fingerprint() {
        busy = true
        scope.launch {
            // A null result only clears busy and leaves the form as it is.
            val data = app.device.signIn()
            busy = false
            if (data != null) {
                // The server is re-read from the session so the field matches what the session now
                // holds.
                server = session.server
                signedIn(data)
            }
        }
    }

    internal fun signedIn(data: JsonObject) {
        // Without a "user" object nothing is stored and the login screen stays.
        val user = data.obj("user") ?: return
        session.token = data.str("access_token")
        session.userId = user.int("id")
        session.userName = user.str("full_name")
        // The session is filled and the lock released before MainScreen is created.
        app.lock.unlocked()
        openMain()
    }

    /**
     * replaceAll replaces the whole screen stack, so the login screen does not remain below
     * MainScreen.
     */
    private fun openMain() = app.replaceAll(MainScreen(app))
}
