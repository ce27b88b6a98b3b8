package ch.jalverix.companion

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

@Composable
fun ColumnScope.PatientCardContent(patient: JsonObject, accessible: Boolean) {
    // An empty birth date gives empty text. For another organisation's record, the trim leaves
    // just "dossier d'une autre structure".
    val birth = str(patient, "birth_date")
    val text = if (birth.isEmpty()) "" else "né(e) le ${T.date(birth)}"
    Txt("${str(patient, "first_name")} ${str(patient, "last_name")}", 16.sp, bold = true)
    // Records of another organisation are marked as such; the separator is dropped when there is no birth date.
    Txt(
        if (accessible) text else "$text · dossier d'une autre structure".trim('·', ' '),
        13.sp,
        color = C.muted,
    )
}
