/*
 * Renders one patient row of a lazy list in two forms: a clickable text line for the mail-read
 * screen and a card for the main screen. Both read the patient at index from the given list. Click
 * handlers are remembered against their inputs, so recomposition reuses the same handler object
 * while the screen and patient stay equal.
 */
package ch.jalverix.companion

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

@Composable
fun LazyItemScope.PatientListItem(
    items: List<JsonObject>,
    index: Int,
    screen: MailReadScreen
) {
    val patient = items[index]
    val name = patientName(patient.str("first_name"), patient.str("last_name"))
    // A non-empty birth date is appended after a spaced middle dot in formatted form; an empty one
    // leaves just the name.
    val label = name + (patient.str("birth_date").takeIf { it.isNotEmpty() }
        ?.let { "  \u00b7  " + T.date(it) } ?: "")
    Txt(
        label,
        15.sp,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = run {
                remember(
                    screen,
                    patient,
                    name
                ) { SearchPatientItemClick(screen, patient, name) }
            })
            .padding(horizontal = 6.dp, vertical = 10.dp)
    )
}

@Composable
fun LazyItemScope.PatientListItem(
    screen: MainScreen,
    patients: List<JsonObject>,
    index: Int
) {
    val patient = patients[index]
    val accessible = bool(patient, "accessible")
    // Only records the user may access can be opened.
    CardBox(onClick = if (accessible) remember(screen, patient) { OpenPatientAction(screen, patient) } else null) {
        PatientCardContent(patient, accessible)
    }
}
