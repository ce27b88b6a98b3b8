package ch.jalverix.companion

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Lance un bloc suspendu dans la portée donnée.
fun CoroutineScope.launch2(block: suspend () -> Unit) = launch { block() }

// Vérifie une éventuelle nouvelle version (non bloquant, une fois par session).
fun checkForUpdate(app: App, screen: Screen) {
    if (app.updateChecked) return
    // The flag is set before launching, so repeated calls while the check runs do not start a
    // second one.
    app.updateChecked = true
    screen.scope.launch2 {
        // A failure clears the flag so a later call retries. A null result keeps it set for the
        // session.
        val remote = try { app.platform.newerVersion(app.api) } catch (e: Exception) { app.updateChecked = false; return@launch2 } ?: return@launch2
        app.confirm("JalveRix $remote est disponible (installée : ${app.platform.versionName}). Installer maintenant ?",
            okLabel = "Installer", title = "Nouvelle version disponible", cancelLabel = "Plus tard") {
            app.toast("Téléchargement de la mise à jour…", false)
            app.scope.launch2 {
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
