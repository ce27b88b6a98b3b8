package ch.jalverix.companion

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonObject

@Composable
fun LazyItemScope.PatientListItem(
    screen: MainScreen,
    patients: List<JsonObject>,
    index: Int
) {
    // The open action is remembered per screen and patient, so recomposition keeps the same click
    // handler.
    val patient = patients[index]
    val accessible = bool(patient, "accessible")
    // Only records the user may access can be opened.
    CardBox(onClick = if (accessible) remember(screen, patient) { OpenPatientAction(screen, patient) } else null) {
        PatientCardContent(patient, accessible)
    }
}
