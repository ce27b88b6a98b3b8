package ch.jalverix.companion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Label
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonObject

class AppointmentScreen(private val existing: JsonObject? = null, private val readOnly: Boolean = false) : Screen() {
    private var types by mutableStateOf<List<JsonObject>>(emptyList())
    private var calendars by mutableStateOf<List<JsonObject>>(emptyList())
    private var loaded by mutableStateOf(false)
    private var error by mutableStateOf<String?>(null)
    private var day by mutableStateOf<LocalDate?>(null)
    private var start by mutableStateOf(9 * 60)
    private var end by mutableStateOf(10 * 60)
    internal var patientId by mutableStateOf<Int?>(null)
        private set
    internal var patientText by mutableStateOf<String?>(null)
        private set
    private var suggestions by mutableStateOf<List<JsonObject>>(emptyList())
    private var calendarIdx by mutableStateOf(0)
    /** 1-based; 0 = aucun (facultatif). */
    private var typeIdx by mutableStateOf(0)
    private var title by mutableStateOf("")
    private var video by mutableStateOf(false)
    private var reminders by mutableStateOf(false)
    private var location by mutableStateOf<String?>(null)
    private var notes by mutableStateOf<String?>(null)
    private var statusIdx by mutableStateOf(0)
    /** 0 aucune, 1 habituelle, puis les fréquences de Clinical.RRULE_ORDER à partir de 2. */
    private var repeatIdx by mutableStateOf(0)
    private var interval by mutableStateOf<String?>(null)
    private var count by mutableStateOf<String?>(null)
    private var picking by mutableStateOf<String?>(null)
    private var saving by mutableStateOf(false)
    private val nonPatient: Set<String> = Clinical.NON_PATIENT_TYPES

    /**
     * typeIdx is 1-based, so 0 gives getOrNull(-1), which is null and means no type.
     */
    private fun type(): JsonObject? = types.getOrNull(typeIdx - 1)
    /**
     * With no type the key is null, which is not in the set, so a patient is then required.
     */
    private fun isNonPatient(): Boolean = type()?.str("key") in nonPatient
    /**
     * Falls back to the session user when there are no calendars.
     */
    private fun practitioner(): Int = calendars.getOrNull(calendarIdx)?.int("user_id") ?: session.userId
    /**
     * start and end are minutes from midnight; 570 shows as 9 and 30.
     */
    private fun hm(m: Int) = T.hm(m / 60, m % 60)

    @Composable
    override fun Content() {
        Column(Modifier.fillMaxSize()) {
            TopBar(
                when {
                    existing == null -> "Nouveau rendez-vous"
                    readOnly -> "Rendez-vous"
                    else -> "Modifier le rendez-vous"
                },
                onBack = { close() },
                large = true,
                actions = { if (!readOnly && loaded) BarText("Enregistrer") { save() } },
            )
            if (!loaded) {
                // A load error replaces the loading text.
                Empty(error ?: "Chargement…")
            } else {
                Form()
            }
        }
        // The dialogs sit outside the Column so they draw over the form. A null value shows none.
        when (picking) {
            "day" -> DayDialog()
            "start", "end" -> TimeDialog(picking == "start")
        }
    }

    @Composable
    private fun ColumnScope.Form() {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With one calendar or none there is nothing to choose, so the field is disabled.
            field("Praticien", calendars.getOrNull(calendarIdx)?.str("name_long") ?: "—", enabled = calendars.size > 1) {
                pick("Praticien", calendars.mapIndexed { i, c -> i to (c.str("name_long") ?: "—") },
                    { calendarIdx = it }, this@AppointmentScreen)
            }
            field("Type", type()?.str("display_name") ?: "—", leading = Icons.AutoMirrored.Outlined.Label) {
                pick("Type", listOf(0 to "—") + types.mapIndexed { i, t -> i + 1 to (t.str("display_name") ?: "?") },
                    { typeIdx = it }, this@AppointmentScreen)
            }
            field("Titre", title.ifEmpty { "—" }, leading = Icons.AutoMirrored.Outlined.Notes,
                modal = { v, d -> TextDialog("Titre", "Titre du rendez-vous", v, d, this@AppointmentScreen) },
                commit = { title = it })
            if (!isNonPatient()) {
                field("Patient", patientText ?: "—", leading = Icons.Outlined.Person, error = error?.let { "Patient : $it" }) { done ->
                    PatientSearchDialog({ p ->
                        patientId = p.int("patient_id"); patientText = "${p.str("firstname")} ${p.str("lastname")}"; done()
                    }, done, this@AppointmentScreen)
                }
            }
            // The shared error is shown under the day only while no day is chosen.
            field("Jour", day?.let(T::french) ?: "—", leading = Icons.Outlined.CalendarMonth, error = error?.takeIf { day == null }) {
                picking = "day"
            }
            field("Début", hm(start), leading = Icons.Outlined.Schedule) { picking = "start" }
            field("Fin", hm(end), leading = Icons.Outlined.Schedule) { picking = "end" }
            switch("Rendez-vous vidéo", video) { video = it }
            switch("Rappels", reminders) { reminders = it }
            val sites = calendars.map { SelectOption(it.str("name_long") ?: "—") }
            field("Lieu", location ?: "—", items = sites, leading = Icons.Outlined.Place,
                modal = { v, d ->
                    PickerDialog("Lieu", sites, location, d, this@AppointmentScreen, anchor = v, filterable = true, onApply = { location = it }, onClear = { location = null })
                },
                commit = { location = it })
            field("Notes", notes ?: "—", leading = Icons.AutoMirrored.Outlined.Notes,
                modal = { v, d -> TextDialog("Notes", "Notes", v, d, this@AppointmentScreen, lines = 4) }, commit = { notes = it })
            field("Statut", STATUS_LABELS[statusIdx], leading = Icons.Outlined.Sell) {
                pick("Statut", STATUS_LABELS.mapIndexed { i, s -> i to s }, { statusIdx = it }, this@AppointmentScreen)
            }
            field("Récurrence", listOf("", "habituelle").plus(Clinical.RRULE_ORDER.map { Clinical.RRULE_FREQ.getValue(it) }.map { "chemin « $it »" })
                .getOrElse(repeatIdx) { "à préciser" }) {
                // Keys start at 2 so they match repeatIdx for each position in RRULE_ORDER.
                pick("Récurrence", listOf(0 to "—", 1 to "habituelle").plus(Clinical.RRULE_ORDER.mapIndexed { i, _ -> 2 + i }
                    .zip(Clinical.RRULE_ORDER.map { "chemin « ${Clinical.RRULE_FREQ.getValue(it)} »" })),
                    {
                        repeatIdx = it
                        // Choosing a frequency fills in an interval of 1 and 10 occurrences only
                        // where none was set, keeping earlier entries.
                        if (it >= Clinical.RRULE_FREQ_IDX) { interval = interval ?: "1"; count = count ?: "10" }
                    }, this@AppointmentScreen)
            }
            if (repeatIdx >= Clinical.RRULE_FREQ_IDX) {
                // Bornes : intervalle 1..99, occurrences 1..50.
                field("Intervalle", interval ?: "—", leading = Icons.Outlined.Repeat,
                    modal = { v, d -> TextDialog("Intervalle", "1..99", v, d, this@AppointmentScreen, keyboard = KeyboardType.Number) }, commit = { interval = it },
                    error = interval?.toIntOrNull()?.let { if (it in 1..99) null else "1..99" } ?: "1..99")
                field("Occurrences", count ?: "—", leading = Icons.Outlined.Repeat,
                    modal = { v, d -> TextDialog("Occurrences", "1..50", v, d, this@AppointmentScreen, keyboard = KeyboardType.Number) }, commit = { count = it },
                    error = count?.toIntOrNull()?.let { if (it in 1..50) null else "1..50" } ?: "1..50")
            }
        }
    }

    @Composable
    private fun DayDialog() {
        DayPicker({ day = it; picking = null }, { picking = null })
    }

    @Composable
    private fun TimeDialog(forStart: Boolean) {
        if (forStart) {
            TimeWheelDialog(stringResource(R.string.start_time), start, true, {
                start = it
                // Début ≥ fin : repousse la fin selon la durée par défaut du type.
                if (start >= end) end = (start + (DEFAULT_DURATION[typeIdx] ?: 60)).coerceAtMost(24 * 60)
                picking = null
            }, { picking = null })
        } else {
            TimeWheelDialog(stringResource(R.string.end_time), end, true, {
                // Fin ≤ début : recale le début 15 min avant la fin.
                end = it; if (end <= start) start = (end - 15).coerceAtLeast(0); picking = null
            }, { picking = null })
        }
    }

    private fun save() {
        // The old message is cleared first; otherwise the check below would always stop the save.
        error = null
        when {
            // when stops at the first failing check, so only one message is shown, and the patient
            // comes first.
            !isNonPatient() && patientId == null -> error = "Choisissez un patient."
            day == null -> error = "Choisissez un jour ou indiquez‑le."
        }
        if (error != null) return
        saving = true
        launch {
            val d = day
            // Dates are packed on a fixed grid of 31 days per month and 372 per year from 1970, so
            // short months leave unused numbers; 2024-03-05 gives 54*372 + 2*31 + 4 = 20154.
            val dayNumber = d?.let { (it.year - 1970) * 372L + (it.monthNumber - 1) * 31L + (it.dayOfMonth - 1) }
            // The day is read again inside the coroutine, so it is checked again here even though
            // save() already stops when it is null.
            if (dayNumber == null) { error = "Jour invalide."; saving = false; return@launch }
            // Modification : seul le créneau est envoyé, la récurrence n'est pas repostée.
            val result = withContext(Dispatchers.Default) {
                val typeId = type()?.long("type_id")
                if (existing != null) Api.updateAppointment(
                    appt_id = existing.long("fk_appt_id") ?: existing.long("appointment_id") ?: return@withContext null,
                    start = Clinical.slot(dayNumber, start),
                    duration = (end - start).coerceAtLeast(15).toLong(),
                    video = video,
                    reminders = reminders,
                    title = title, notes = notes, location = location, notify_patient = false,
                ) else Api.createAppointment(
                    patient_id = patientId!!.toLong(),
                    practitioner_id = practitioner(),
                    type_id = typeId ?: return@withContext null,
                    start = Clinical.slot(dayNumber, start),
                    duration = (end - start).coerceAtLeast(15).toLong(),
                    video = video,
                    reminders = reminders,
                    notes = notes, location = location, status = if (statusIdx > 0) statusIdx + 1 else null, notify_patient = false,
                    title = title,
                    repeat = repeat(dayNumber),
                )
            }
            saving = false
            if (result == null) error = "Enregistrement impossible."
            else { notifyChanged(); close() }
        }
    }
}
