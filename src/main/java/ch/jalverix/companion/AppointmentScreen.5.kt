package ch.jalverix.companion

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonObject

/** Patient search + add/edit appointment form. */
class AppointmentScreen(
    private val existing: JsonObject? = null,
    private val defaultDate: String? = null,
    private val defaultStartMin: Int? = null,
    var patientId: Int? = existing?.int_("patient_id"),
) : Screen() {
    override val title = "Rendez-vous"

    private var patientText by mutableStateOf("")
    private var patientLabel: String? = null

    // Agenda slots in the practitioner's timezone — display with the shifted clock helpers.
    private val existingStart: Int? = existing?.startTime?.minutes()
    private val existingEnd: Int? = existing?.endTime?.minutes()
    /**
     * Rounds down to a 5-minute step and falls back to 540 minutes (09:00) when there is neither a
     * preset nor a stored start, e.g. 547 becomes 545.
     */
    private var start by mutableStateOf((defaultStartMin ?: existingStart ?: 540) / 5 * 5)
    /**
     * Without a stored end, the end is one hour after the start and wraps past midnight, e.g. a
     * start of 1410 gives an end of 30.
     */
    private var end by mutableStateOf(existingEnd ?: (start + 60) % 1440)
    private var endTouched = false
    private val types = mutableStateListOf<JsonObject>()
    private var typeIdx by mutableStateOf(0) // 0 = none, else index+1
    private var reason by mutableStateOf(existing?.str("reason").orEmpty())
    private var consultType by mutableStateOf(existing?.str("consultation_type").orEmpty())
    private var status by mutableStateOf(existing?.str("status") ?: "pending")
    private var reminders by mutableStateOf(true)
    private var suggestions by mutableStateOf<List<JsonObject>?>(null)
    private var colleagues = listOf<JsonObject>()
    val guestUsers = mutableStateListOf<Pair<Int, String>>()
    var guestsChanged = false

    /**
     * Admins book for the selected practitioner, everyone else for themselves.
     */
    private fun practitioner() = if (auth.isAdmin) practId else session.uid
    private fun type() = types.getOrNull(typeIdx - 1)

    // Time field being edited in the picker dialog, null when closed.
    private var picking by mutableStateOf<String?>(null)

    /** Keep the end time coherent with the chosen type's duration (create mode, untouched). */
    private fun autoEnd() {
        // An edited appointment or an end the user set by hand is never overwritten by the type's
        // duration.
        if (existing != null || endTouched) return
        val t = type() ?: return
        val uid = practitioner()
        // If the type has no duration entry, the end stays unchanged; an entry without minutes
        // counts as 60.
        quiet(
            { api.get("/api/agenda/durations?user_id=$uid").objects() },
        ) { durs ->
            durs.firstOrNull { it.int("appointment_type_id") == t.int("id") }
                ?.int_("duration_minutes", 60)?.let { end = (start + it) % 1440 }
        }
    }

    private fun load() {
        quiet({
            val t = scope.arr("/api/agenda/appointment-types")
            val best = types.indexOfFirst { it.str("key") == "premiere_consultation" }
            Triple(t, null, best)
        }) { (t, _, _) ->
            types.clear(); types.addAll(t)
        }
        if (auth.isAdmin) quiet({
            scope.arr("/api/appointments/practitioners")
                .filter { it.int("id") != session.uid }
        }) { colleagues += it }
        existing?.int_("patient_id")?.let { pid ->
            quiet({ scope.get("/api/patients/$pid").asObj() }) { p ->
                patientText = patientName(p.str("first_name"), p.str("last_name"))
            }
        }
        if (existing == null) {
            // Reminders stay on when the practice has no stored default.
            reminders = practicePrefs.any?.bool("reminder_default") ?: true
            defaultDate?.let { date = it }
        }
        autoClassify()
    }

    override fun onShow() {
        // returning from the patient picker
        Backend.pending.remove<Int>("patient_id")?.let { pid ->
            patientId = pid
            patientText = Backend.pending.remove("patient_name") ?: patientText
            suggestions = null
            // Auto-suggest first-consultation vs follow-up + reminders default.
            quiet({ scope.get("/api/agenda/patient-seen/$pid").asObj() }) { r ->
                if (existing == null) reminders = r.bool("reminders")
                // Only fills the type while none is chosen, so a type the user picked survives a
                // later patient change.
                if (typeIdx == 0) {
                    val want = if (r.bool("seen")) "suivi" else "premiere_consultation"
                    val i = types.indexOfFirst { it.str("key") == want }
                    // typeIdx is one above the list index because 0 means no type.
                    if (i >= 0) { typeIdx = i + 1; autoEnd() }
                }
            }
        }
        // returning from the duration editor
        if (typeIdx > 0 && Backend.pending.get<Int>("appt_changed") != null) {
            Backend.pending.remove<Int>("appt_changed")
        }
        // invitees picked in the multi-choice screen
        Backend.pending.remove<List<Int>>("multi_choice_sel")?.let { sel ->
            Backend.pending.remove<List<String>>("multi_choice_labels")
            ?.let { labels -> sel.forEachIndexed { i, id -> guestUsers.add(id to labels.getOrElse(i) { "" }) } }
            guestsChanged = true
        }
    }

    @Composable
    private fun TimeDialog(isStart: Boolean) {
        val current = if (isStart) start else end
        // Splits minutes into hour and minute, e.g. 545 opens the picker at 09:05.
        val st = rememberTimePickerState(current / 60, current % 60, is24Hour = true)
        AlertDialog(
            onDismissRequest = { picking = null },
            confirmButton = {
                TextButton(onClick = {
                    val m = st.hour * 60 + st.minute
                    if (isStart) {
                        // End = new start + current duration (modulo the day); equal start
                        // and end count as a full day, and the duration is at least 5 min.
                        val dur = (end - start).let { if (it <= 0) it + 1440 else it }.coerceAtLeast(5)
                        start = m
                        // Wraps past midnight, e.g. a start of 1400 with a 60-minute duration
                        // gives an end of 20.
                        end = (m + dur) % 1440
                        // Picking the end by hand sets endTouched, after which autoEnd leaves the
                        // end alone.
                        if (existing == null) autoEnd()
                    } else { end = m; endTouched = true }
                    picking = null
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { picking = null }) { Text("Annuler") } },
            text = { TimePicker(state = st) },
        )
    }

    private fun searchPatients(q: String) {
        // Queries shorter than two characters clear the list without a request.
        if (q.length < 2) { suggestions = null; return }
        // At most eight suggestions are kept.
        quiet({ api.get("/api/patients?q=${Api.enc(q)}").objects().take(8) }) { res ->
            if (patientText.trim() == q && patientId == null) suggestions = res // ignore stale responses
        }
    }

    private fun pickPatient(p: JsonObject) {
        patientId = p.int("id")
        patientText = patientName(p.str("first_name"), p.str("last_name")).also { patientLabel = it }
        suggestions = null
        // Auto-defaults: seen patients get the "suivi" type, others "premiere_consultation";
        // the reminders toggle takes the patient's stored preference.
        quiet({ api.get("/api/agenda/patient-seen/${p.int("id")}").asObj() }) { seen ->
            if (existing == null) reminders = seen.bool("reminders")
            // Same rule as onShow: an already chosen type is never replaced.
            if (typeIdx == 0) {
                val want = if (seen.bool("seen")) "suivi" else "premiere_consultation"
                val i = types.indexOfFirst { it.str("key") == want }
                if (i >= 0) { typeIdx = i + 1; autoEnd() }
            }
        }
    }

    private fun inviteColleague() {
        // Only colleagues not yet invited are offered, so nobody is added twice.
        val opts = colleagues.filter { c -> guestUsers.none { it.first == c.int("id") } }
        // With no one left to invite, the chooser is not opened.
        if (opts.isEmpty()) return
        app.choose("Inviter un collègue", opts.map { it.str("full_name") }) { i ->
            guestUsers += opts[i].int("id") to opts[i].str("full_name")
            guestsChanged = true
        }
    }

}
