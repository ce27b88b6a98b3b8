package ch.jalverix.companion

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Racine UI : applique le thème et empile les couches — écran, barre de statut
 *  teintée, écran de verrouillage, dialogue modal et snackbar. */
@Composable
fun AppRoot(app: App) {
    JalveRixTheme {
        // Bouton Précédent : revient en arrière dans la pile de navigation.
        app.platform.BackHandler(app.canGoBack) { app.back() }

        // Box draws its children in declaration order, so each later child lies on top: screen,
        // lock cover, dialog, then snackbar. Reordering them changes which layer hides which.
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
                // When there is no current screen, only the background shows.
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
    // The cover fills the whole outer Box without inset padding, so it also hides the tinted
    // status bar. The empty clickable consumes taps; without it they would reach the screen
    // underneath.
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
        // The button only requests unlocking. The cover stays as long as lock.locked is true and
        // the current screen requires locking.
        Button(
            onClick = { app.lock.prompt() },
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White, contentColor = C.brand)
        ) { Text("Déverrouiller") }
    }
}
