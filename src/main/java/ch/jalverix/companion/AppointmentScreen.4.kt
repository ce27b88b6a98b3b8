package ch.jalverix.companion

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime

class AppointmentScreen(
    private val readOnly: Boolean,
) : Screen() {

    @Composable
    private fun GuestRow(name: String, onRemove: () -> Unit) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the name take the free width, keeping the remove button at the row's
            // end.
            Txt(name, 14.sp, modifier = Modifier.weight(1f).padding(vertical = 6.dp))
            // The remove button is only offered when the appointment can be edited
            if (!readOnly) Flat("✕", C.Muted, onClick = { onRemove() })
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun DayDialog() {
        // The date picker works with midnight-UTC epoch milliseconds, so the day is encoded at the
        // start of the day in UTC rather than in the device's zone.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = day.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()
        )
        DatePickerDialog(
            onDismissRequest = { picking = null },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let {
                        // Decoding with the same UTC zone gives back the picked calendar date; a
                        // local zone could shift it by a day. With no selection, day stays
                        // unchanged, and picking is still cleared.
                        day = Instant.fromEpochMilliseconds(it)
                            .toLocalDateTime(TimeZone.UTC).date
                    }
                    picking = null
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { picking = null }) { Text("Abbrechen") }
            },
        ) { DatePicker(state = state) }
    }

}
