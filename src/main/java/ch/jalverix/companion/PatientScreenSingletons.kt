/*
 * Holds composable lambdas for the patient screen's section headers, empty-state rows, closing
 * spacer, message placeholder and button labels, each built once inside an object. The
 * LazyItemScope lambdas can be handed to lazy-list items, and the RowScope ones to row-scoped
 * content slots. Because each is a stored val, every caller gets the same instance on every
 * recomposition instead of a fresh lambda.
 */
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

    internal val phonesHeader: @Composable LazyItemScope.() -> Unit = {
        Section("Téléphones")
    }

    internal val diagnosesHeader: @Composable LazyItemScope.() -> Unit = {
        Section("Diagnostics")
    }

    internal val assessmentsHeader: @Composable LazyItemScope.() -> Unit = {
        Section("Bilans")
    }

    internal val appointmentsHeader: @Composable LazyItemScope.() -> Unit = {
        Section("Prochains rendez-vous")
    }

    /**
     * Same content as noReports, but kept as a separate instance.
     */
    internal val noAppointments: @Composable LazyItemScope.() -> Unit = {
        Txt("Aucun.", 14.sp, color = C.muted, modifier = Modifier.padding(start = 16.dp))
    }

    internal val latestReportsHeader: @Composable LazyItemScope.() -> Unit = {
        Section("Derniers rapports et notes")
    }

    internal val noReports: @Composable LazyItemScope.() -> Unit = {
        Txt("Aucun.", 14.sp, color = C.muted, modifier = Modifier.padding(start = 16.dp))
    }

    /**
     * Adds 20 dp of empty space after the last list item.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

    internal val noMessages: @Composable LazyItemScope.() -> Unit = {
        Empty("Pas encore de message.")
    }

    /**
     * Takes no receiver, unlike the others, so it fits slots typed as a plain composable lambda.
     */
    internal val messagePlaceholder: @Composable () -> Unit = {
        Text("Écrire un message…")
    }

    internal val sendLabel: @Composable RowScope.() -> Unit = {
        Text("Envoyer")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Fermer")
    }
}
