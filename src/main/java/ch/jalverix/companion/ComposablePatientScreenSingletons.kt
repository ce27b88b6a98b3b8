package ch.jalverix.companion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas for the patient screen's list items and buttons.
object PatientScreenSingletons {

    /**
     * Held once in this object, so each list slot reuses one lambda instead of creating a new one
     * on every recomposition.
     */
    internal val `lambda$1051557452`: @Composable LazyItemScope.() -> Unit = {
        Section("Téléphones")
    }

    internal val `lambda$1222235189`: @Composable LazyItemScope.() -> Unit = {
        Section("Diagnostics")
    }

    internal val `lambda$288880852`: @Composable LazyItemScope.() -> Unit = {
        Section("Bilans")
    }

    internal val `lambda$-150519312`: @Composable LazyItemScope.() -> Unit = {
        Section("Prochains rendez-vous")
    }

    internal val `lambda$-644473485`: @Composable LazyItemScope.() -> Unit = {
        Txt("Aucun.", 14.sp, color = C.muted, modifier = Modifier.padding(start = 16.dp))
    }

    internal val `lambda$-1083873649`: @Composable LazyItemScope.() -> Unit = {
        Section("Derniers rapports et notes")
    }

    /**
     * Same text and style as the empty row above, held as its own value.
     */
    internal val `lambda$-1577827822`: @Composable LazyItemScope.() -> Unit = {
        Txt("Aucun.", 14.sp, color = C.muted, modifier = Modifier.padding(start = 16.dp))
    }

    internal val `lambda$-2017227986`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

    internal val `lambda$-1550107584`: @Composable LazyItemScope.() -> Unit = {
        Empty("Pas encore de message.")
    }

    /**
     * No receiver scope, so it fits slots typed () -> Unit rather than list-item or row slots.
     */
    internal val `lambda$-1886944979`: @Composable () -> Unit = {
        Text("Écrire un message…")
    }

    /**
     * The RowScope receiver matches row-content slots such as a Material3 Button's content.
     */
    internal val `lambda$-1194246044`: @Composable RowScope.() -> Unit = {
        Text("Envoyer")
    }

    internal val `lambda$150137999`: @Composable RowScope.() -> Unit = {
        Text("Fermer")
    }
}
