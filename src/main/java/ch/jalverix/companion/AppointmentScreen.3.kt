package ch.jalverix.companion

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AppointmentScreen(private val services: RealServices) : Screen() {

    // ── Shared building blocks ─────────────────────────────────────────────────

    @Composable private fun Label(s: String) =
        Txt(s, 13.sp, bold = true, color = C.muted, modifier = Modifier.padding(top = 12.dp, bottom = 2.dp))

    @Composable private fun Field(title: String, content: @Composable () -> Unit) {
        Column { Label(title); content() }
    }

    @Composable private fun Picker(value: String, enabled: Boolean, onClick: () -> Unit) {
        OutlinedButton(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
            // weight(1f) lets the text take the remaining width, pushing the arrow to the end of
            // the button.
            Text(value, modifier = Modifier.weight(1f),
                color = if (enabled) C.text else C.muted, textAlign = TextAlign.Start)
            // The arrow only shows while the picker can be opened.
            if (enabled) Text("▾", color = C.muted)
        }
    }
    @Composable private fun Check(label: String, value: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
        // The whole row is a tap target, so tapping the label also toggles by sending the negation
        // of the current value; enabled = false blocks both the row and the box.
        Row(Modifier.fillMaxWidth().clickable(enabled = enabled) { onChange(!value) },
            verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = value, onCheckedChange = onChange, enabled = enabled)
            Txt(label, 15.sp, color = if (enabled) C.text else C.muted)
        }
    }
}
