/*
 * Builds the screen for creating, editing or viewing one agenda appointment as a Compose form. The
 * constructor's `existing` object decides between create and edit mode, and `init` seeds the form
 * state from it or from `newStart` before one background `call` loads types, calendars, colleagues
 * and invitees. Until that load succeeds, `Content` shows a loading or error text and hides the
 * save action. Picking a practitioner, type, start time or patient can trigger `autoEnd`, which
 * refetches durations and moves the end time. `save` validates the fields, builds a JSON-style
 * body and asks for a scope when the appointment is part of a series. `delete` works the same way
 * before the screen closes.
 */
package ch.jalverix.companion

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A null `existing` means create mode, where `newStart` seeds the time and `wantPractitioner`
 * preselects the calendar. In edit mode the appointment's own practitioner wins, and `readOnly`
 * disables every input.
 */
class AppointmentScreen(
    app: App,
    private val existing: JsonObject?,
    newStart: Instant?,
    private val wantPractitioner: Int,
    private val readOnly: Boolean,
) : Screen(app) {

    /**
     * Replaced once, when loading succeeds; the order of this list is what `typeIdx` counts
     * against.
     */
    private var types            by mutableStateOf(listOf<JsonObject>())
    private var calendars        by mutableStateOf(listOf<JsonObject>())
    /**
     * Plain field rather than Compose state, since it is only read when the colleague chooser
     * opens.
     */
    private var colleagues       = listOf<JsonObject>()
    /**
     * Turns true only in the load success callback, so a failed load leaves the form hidden and
     * shows `error` instead.
     */
    private var loaded           by mutableStateOf(false)
    private var error            by mutableStateOf<String?>(null)
    /**
     * Blocks a second save while one is running; `send` resets it only on failure.
     */
    private var saving           by mutableStateOf(false)

    private var day              by mutableStateOf(T.today())
    /**
     * Times are minutes since midnight, e.g. 9 * 60 = 540 is 09:00.
     */
    private var start            by mutableStateOf(9 * 60)
    private var end              by mutableStateOf(10 * 60)
    /**
     * Set once the user picks an end time explicitly, after which `autoEnd` no longer overwrites
     * it.
     */
    private var endTouched       = false

    /**
     * Null until a suggestion is picked; typing in the patient field clears it again, so `save`
     * demands a pick from the list.
     */
    internal var patientId       by mutableStateOf<Int?>(null)
    private var patientLabel     = ""
    internal var patientText     by mutableStateOf("")
    /**
     * Null hides the suggestion list; `searchPatients` fills it and `pickPatient` clears it.
     */
    private var suggestions      by mutableStateOf<List<JsonObject>?>(null)

    /**
     * Index into the filtered `calendars`, not into the raw server list.
     */
    private var calendarIdx      by mutableStateOf(0)
    /**
     * Offset by one: 0 means no type ("—"), and n selects `types[n - 1]`.
     */
    private var typeIdx          by mutableStateOf(0)
    private var title            by mutableStateOf("")
    private var video            by mutableStateOf(false)
    private var reminders        by mutableStateOf(false)
    private var location         by mutableStateOf("")
    private var notes            by mutableStateOf("")
    private var statusIdx        by mutableStateOf(0)
    /**
     * 0 is "none", so `repeatIdx > 0` means the appointment recurs.
     */
    private var repeatIdx        by mutableStateOf(0)
    /**
     * Kept as raw text from the number fields and parsed only in `save`.
     */
    private var interval         by mutableStateOf("7")
    private var count            by mutableStateOf("10")

    // Invited colleagues (user id, name) and external guests by e-mail.
    val guestUsers               = mutableStateListOf<Pair<Int, String>>()
    val guestEmails              = mutableStateListOf<String>()
    var guestsChanged            = false
        private set

    /**
     * Holds "day", "start" or "end" while a picker dialog is open, and null otherwise.
     */
    private var picking          by mutableStateOf<String?>(null)

    /**
     * Server value paired with its label; `statusIdx` indexes this order.
     */
    private val statuses = listOf(
        "planned" to "Planifié",
        "confirmed" to "Confirmé",
        "done" to "Effectué",
        "cancelled" to "Annulé",
    )
    /**
     * The first element of each pair is sent as `recurrence_type`.
     */
    private val repeats = listOf(
        "none" to "Aucune",
        "weekly" to "Chaque semaine",
        "biweekly" to "Tous les 15 jours",
        "monthly" to "Toutes les 4 semaines",
        "custom" to "Tous les … jours",
    )
    /**
     * Type keys for which the form asks for a title instead of a patient.
     */
    private val nonPatient = setOf("administratif", "absence")


    init {
        if (existing != null) {
            // The elvis fallback covers a stored time that yields null, so the form always gets a
            // day and time.
            val s = T.local(T.parse(existing.str("start_time")) ?: T.now())
            val e = T.local(T.parse(existing.str("end_time")) ?: T.now())
            day   = s.date
            // E.g. 14:30 gives 14 * 60 + 30 = 870.
            start = s.hour * 60 + s.minute
            end   = e.hour * 60 + e.minute
            // A patient id of 0 or below counts as no patient.
            val pid = existing.int("patient_id"); patientId = if (pid > 0) pid else null
            if (existing.str("patient_last_name").isNotEmpty())
                patientLabel = patientName(existing.str("patient_first_name"), existing.str("patient_last_name"))
            patientText = patientLabel
            // Patient appointments leave `title` empty because `save` sends the patient text as
            // their title.
            title       = if (patientId != null) "" else existing.str("title")
            video       = existing.bool("is_video"); reminders = existing.bool("reminders")
            location    = existing.str("location");   notes = existing.str("notes")
            // An empty status counts as "planned", and an unknown one gives -1, which is coerced
            // to index 0.
            statusIdx   = statuses.indexOfFirst { it.first == existing.str("status").ifEmpty { "planned" } }.coerceAtLeast(0)
        } else {
            val s = T.local(newStart ?: T.now())
            // End defaults to one hour later, wrapped at midnight: a start of 1410 (23:30) gives
            // 1470 % 1440 = 30, i.e. 00:30.
            day = s.date; start = s.hour * 60 + s.minute; end = (start + 60) % (24 * 60)
        }

        // Types are required; the other lists fall back to empty when their request fails.
        call({
            // The four results must keep this order because the success callback destructures them
            // as `(t, c, col, inv)`.
            listOf(
                objects(api.get("/api/agenda/types")),
                try { objects(api.get("/api/agenda/viewable-calendars")) } catch (_: Throwable) { emptyList() },
                try { objects(api.get("/api/chat/colleagues")) } catch (_: Throwable) { emptyList() },
                (if (existing == null) null
                else try { objects(api.get("/api/agenda/${existing.int("id")}/invitees")) } catch (_: Throwable) { null })
                    ?: emptyList(),
            )
        }, { error = it.message ?: "Serveur injoignable" }) { (t, c, col, inv) ->
            types = t
            // A calendar you cannot write to is only offered in read-only mode or when it
            // belongs to the appointment's own practitioner.
            calendars = c.filter {
                readOnly ||
                it.str("access") in setOf("owner", "admin", "write", "full_control") ||
                (existing != null && it.int("user_id") == existing.int("practitioner_id"))
            }
            colleagues = col

            // Invitees with a positive user id become colleague guests, the rest are kept only if
            // they carry an e-mail, and anything else is dropped. Loading does not set
            // `guestsChanged`.
            inv.forEach { a ->
                if (a.int("user_id") > 0) guestUsers.add(a.int("user_id") to a.str("name"))
                else if (a.str("email").isNotEmpty()) guestEmails.add(a.str("email"))
            }

            // The existing appointment's practitioner takes precedence over `wantPractitioner`.
            val want = existing?.int("practitioner_id") ?: wantPractitioner
            // If no calendar belongs to the wanted user, the first one is selected.
            calendarIdx = calendars.indexOfFirst { it.int("user_id") == want }.coerceAtLeast(0)
            if (existing != null) {
                val atid = existing.int("appointment_type_id").takeIf { it > 0 }
                // The +1 matches the `typeIdx` offset; an id missing from `types` gives -1 + 1 =
                // 0, i.e. no type.
                if (atid != null) typeIdx = types.indexOfFirst { it.int("id") == atid } + 1
            }
            loaded = true
        }
    }

    /**
     * `typeIdx` 0 looks up index -1, and `getOrNull` turns that into null.
     */
    private fun type(): JsonObject? = types.getOrNull(typeIdx - 1)
    private fun isNonPatient(): Boolean = type()?.str("key") in nonPatient
    /**
     * With no calendars at all, the session's own user is the practitioner.
     */
    private fun practitioner(): Int = calendars.getOrNull(calendarIdx)?.int("user_id") ?: session.userId
    /**
     * Splits minutes for display, e.g. 870 is passed as 14 and 30.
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
                actions = { if (!readOnly && loaded) BarText("Enregistrer") { save() } },
            )
            if (!loaded) {
                Empty(error ?: "Chargement…")
            } else {
                Form()
            }
        }
        // Drawn after the column so the dialog sits over the form; `picking` chooses which one
        // appears.
        when (picking) {
            "day" -> DayDialog()
            "start", "end" -> TimeDialog(picking == "start")
        }
    }

    @Composable
    private fun ColumnScope.Form() {
        val edit = !readOnly
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp)) {
            Field("Praticien") {
                // The practitioner can only be changed when there is more than one calendar to
                // choose from.
                Picker(calendars.getOrNull(calendarIdx)?.str("full_name") ?: "—", edit && calendars.size > 1) {
                    // Durations are per practitioner, so a new choice reruns `autoEnd`.
                    app.choose("Praticien", calendars.map { it.str("full_name") }, calendarIdx) { calendarIdx = it; autoEnd() }
                }
            }
            Field("Type") {
                Picker(type()?.str("label") ?: "—", edit) {
                    // Prepending "—" makes the chosen index line up with the `typeIdx` offset.
                    app.choose("Type", listOf("—") + types.map { it.str("label") }, typeIdx) { typeIdx = it; autoEnd() }
                }
            }
            if (!isNonPatient()) Field("Patient") {
                // Any keystroke drops the linked patient, so the typed text and `patientId` cannot
                // disagree.
                OutlinedTextField(patientText, { patientText = it; patientId = null }, Modifier.fillMaxWidth(),
                    enabled = edit, singleLine = true, placeholder = { Text("Nom du patient") })
                suggestions?.forEach { p ->
                    Flat(patientName(p.str("first_name"), p.str("last_name")) +
                        p.str("birth_date").takeIf { it.isNotEmpty() }?.let { "  ·  " + T.date(it) }.orEmpty()) { pickPatient(p) }
                }
                // Keyed on the text, so each change restarts the effect and cancels the previous
                // run.
                LaunchedEffect(patientText) { searchPatientsAfterDelay(edit) }
            } else Field("Titre") {
                OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), enabled = edit, singleLine = true, placeholder = { Text("Titre") })
            }
            Field("Jour") { Picker(T.dayTitle(day), edit) { picking = "day" } }
            Field("Début") { Picker(hm(start), edit) { picking = "start" } }
            Field("Fin") { Picker(hm(end), edit) { picking = "end" } }
            Check("Rendez-vous vidéo", video, edit) { video = it }
            Check("Rappels", reminders, edit) { reminders = it }
            Field("Lieu") { OutlinedTextField(location, { location = it }, Modifier.fillMaxWidth(), enabled = edit, singleLine = true, placeholder = { Text("Lieu") }) }
            Field("Notes") { OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), enabled = edit, minLines = 3, placeholder = { Text("Notes") }) }
            // Status is only editable for an existing appointment; recurrence is only offered when
            // creating.
            if (existing != null) Field("Statut") {
                Picker(statuses[statusIdx].second, edit) {
                    app.choose("Statut", statuses.map { it.second }, statusIdx) { statusIdx = it }
                }
            } else {
                Field("Récurrence") {
                    Picker(repeats[repeatIdx].second, edit) {
                        app.choose("Récurrence", repeats.map { it.second }, repeatIdx) { repeatIdx = it }
                    }
                }
                val number = KeyboardOptions(keyboardType = KeyboardType.Number)
                if (repeats[repeatIdx].first == "custom") Field("Intervalle (jours)") {
                    OutlinedTextField(interval, { interval = it }, Modifier.fillMaxWidth(), singleLine = true, keyboardOptions = number)
                }
                // The occurrence count appears for every recurrence type except "none".
                if (repeatIdx > 0) Field("Occurrences") {
                    OutlinedTextField(count, { count = it }, Modifier.fillMaxWidth(), singleLine = true, keyboardOptions = number)
                }
            }
            Field("Invités") {
                // Iterating over a copy lets the remove callback change the live list safely.
                guestUsers.toList().forEach { g -> GuestRow(g.second) { guestUsers.remove(g); guestsChanged = true } }
                guestEmails.toList().forEach { g -> GuestRow(g) { guestEmails.remove(g); guestsChanged = true } }
                if (edit) Row {
                    Flat("+ Collègue", onClick = ::inviteColleague)
                    Flat("+ E-mail", onClick = ::inviteEmail)
                }
            }
            if (existing != null && edit) Flat("Supprimer", C.danger, onClick = ::delete)
        }
    }

    // ── Shared building blocks ─────────────────────────────────────────────────

    @Composable private fun Label(s: String) =
        Txt(s, 13.sp, bold = true, color = C.muted, modifier = Modifier.padding(top = 12.dp, bottom = 2.dp))

    @Composable private fun Field(title: String, content: @Composable () -> Unit) {
        Column { Label(title); content() }
    }

    @Composable private fun Picker(value: String, enabled: Boolean, onClick: () -> Unit) {
        OutlinedButton(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
            Text(value, modifier = Modifier.weight(1f),
                color = if (enabled) C.text else C.muted, textAlign = TextAlign.Start)
            if (enabled) Text("▾", color = C.muted)
        }
    }
    @Composable private fun Check(label: String, value: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
        // The whole row is clickable and toggles by passing `!value`, the same as the checkbox.
        Row(Modifier.fillMaxWidth().clickable(enabled = enabled) { onChange(!value) },
            verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = value, onCheckedChange = onChange, enabled = enabled)
            Txt(label, 15.sp, color = if (enabled) C.text else C.muted)
        }
    }

    @Composable
    private fun GuestRow(name: String, onRemove: () -> Unit) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Txt(name, 14.sp, modifier = Modifier.weight(1f).padding(vertical = 6.dp))
            // The remove button is only offered when the appointment can be edited
            if (!readOnly) Flat("✕", C.muted, onClick = { onRemove() })
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun DayDialog() {
        // The date picker works in UTC milliseconds, so the day is converted at UTC midnight and
        // read back in UTC to keep the same calendar date.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = day.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()
        )
        DatePickerDialog(
            onDismissRequest = { picking = null },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let {
                        day = Instant.fromEpochMilliseconds(it)
                            .toLocalDateTime(TimeZone.UTC).date
                    }
                    picking = null
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { picking = null }) { Text("Annuler") }
            },
        ) { DatePicker(state = state) }
    }

    /** Keep the end time coherent with the chosen type's duration (create mode, untouched). */
    private fun autoEnd() {
        // Only create mode with an untouched end gets its end time adjusted.
        if (existing != null || endTouched) return
        val t = type() ?: return
        val uid = practitioner()
        // Looks up the duration for the selected type among the current practitioner's durations.
        // A start of 540 with a 45-minute duration sets the end to 585 (09:45), wrapped modulo
        // 1440.
        quiet(
            { api.get("/api/agenda/durations?user_id=$uid").objects() },
        ) { durs ->
            durs.firstOrNull { it.int("appointment_type_id") == t.int("id") }
                ?.int("duration_minutes", 60)?.let { end = (start + it) % 1440 }
        }
    }



    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun TimeDialog(isStart: Boolean) {
        val current = if (isStart) start else end
        // The dial starts at the time being edited, e.g. 870 opens at 14:30.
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
                        end = (m + dur) % 1440
                        // After moving the start, the type's duration is reapplied in create mode.
                        if (existing == null) autoEnd()
                    } else { end = m; endTouched = true }
                    picking = null
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { picking = null }) { Text("Annuler") } },
            text = { TimePicker(state = st) },
        )
    }

    internal fun searchPatients(q: String) {
        // Queries shorter than two characters clear the list instead of searching.
        if (q.length < 2) { suggestions = null; return }
        // The query is URL-encoded and at most eight matches are kept.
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
            // A type the user already chose is never replaced by this default.
            if (typeIdx == 0) {
                val want = if (seen.bool("seen")) "suivi" else "premiere_consultation"
                val i = types.indexOfFirst { it.str("key") == want }
                // The +1 again follows the `typeIdx` offset, and the end time is then refit to the
                // new type.
                if (i >= 0) { typeIdx = i + 1; autoEnd() }
            }
        }
    }

    private fun inviteColleague() {
        // Colleagues already invited are left out; if none remain, no chooser opens.
        val opts = colleagues.filter { c -> guestUsers.none { it.first == c.int("id") } }
        if (opts.isEmpty()) return
        // The chooser index refers to `opts`, not to `colleagues`.
        app.choose("Inviter un collègue", opts.map { it.str("full_name") }) { i ->
            guestUsers += opts[i].int("id") to opts[i].str("full_name")
            guestsChanged = true
        }
    }

  private fun inviteEmail() {
    app.prompt("Inviter par e-mail", hint = "adresse@exemple.ch", ok = "Ajouter", keyboard = KeyboardType.Email) { raw ->
      val email = raw.trim().lowercase()
      when {
        !email.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) -> app.toast("Adresse e-mail invalide.", false)
        // An address already in the list is ignored without a message.
        email in guestEmails -> {}
        else -> {
          guestEmails.add(email)
          guestsChanged = true
        }
      }
    }
  }


  private fun save() {
    if (saving) return
    val e = existing
    val nonPatient = isNonPatient()
    val t = type()

    // Holds the title for non-patient types, and the typed patient name otherwise.
    val patientName = (if (nonPatient) title else patientText).trim()
    if (!nonPatient && patientId == null) return app.toast("Choisissez un patient dans la liste.")
    if (nonPatient && patientName.isEmpty()) return app.toast("Indiquez un titre.")
    // Both times fall on the same `day`, so an end that wrapped past midnight (start 1410, end 30)
    // is rejected here.
    if (end <= start) return app.toast("L'heure de fin doit être après l'heure de début.")

    val startDT = T.at(day, start / 60, start % 60)
    val endDT = T.at(day, end / 60, end % 60)
    // Values left null are sent as nulls, e.g. a blank location or the reminders of a non-patient
    // type.
    val body = mutableMapOf<String, Any?>(
      "practitioner_id" to practitioner(),
      "appointment_type_id" to t?.int("id"),
      // non-patient appointments have no patient_id and carry the title instead
      "patient_id" to (if (nonPatient) null else patientId),
      "title" to patientName.ifEmpty { e?.str("title") ?: "" },
      "is_video" to (!nonPatient && video),
      "reminders" to (if (nonPatient) null else reminders),
      "location" to location.trim().ifEmpty { null },
      "notes" to notes.trim().ifEmpty { null },
      "start_time" to T.iso(startDT),
      "end_time" to T.iso(endDT),
    )
    // An edit sends the chosen status; a creation can request a recurring
    // series instead.
    if (e != null) {
      body["status"] = statuses[statusIdx].first
    } else {
      val rtype = repeats[repeatIdx].first
      body["recurrence_type"] = rtype
      if (rtype != "none") {
        // "200" is clamped to 104, and text that is not a number becomes 1.
        body["occurrences"] = count.toIntOrNull()?.coerceIn(1, 104) ?: 1
        if (rtype == "custom") {
          // Text that is not an integer aborts the save with a toast before `saving` is set.
          body["recurrence_interval_days"] =
            interval.toIntOrNull() ?: return app.toast("Indiquez l'intervalle en jours.")
        }
      }
    }

    // `scope` comes from `askScope` for series, or is "single" otherwise, and is passed on to
    // `saveAgenda`.
    fun send(scope: String) {
      saving = true
      call(
        { saveAgenda(e, scope, body) },
        // Reset only on failure: on success the screen closes.
        onError = { saving = false; app.toast(it.message ?: "Erreur") },
      ) { (out, followUps) ->
        // Describes one post-save mail by its *_mail field: the recipients when
        // it was sent, else the backend's `error` string.
        fun part(key: String, okText: String): String? {
          // A missing mail field yields null, which `listOfNotNull` drops.
          val mail = out.obj(key) ?: return null
          // Elements of `sent_to` that are not primitives are shown as empty text.
          return mail.arr("sent_to")?.let { sent ->
            "$okText ${sent.joinToString(", ") { (it as? JsonPrimitive)?.content ?: "" }}."
          } ?: mail.str("error")
        }
        // Lines that are empty or null are removed, and the rest are joined one per line into a
        // single toast.
        app.toast(listOfNotNull(
          if (e != null) "Rendez-vous mis à jour." else "Rendez-vous créé.",
          part("confirmation_mail", "Confirmation envoyée à"),
          part("video_mail", "Lien visio envoyé à"),
          followUps,
        ).filter { it.isNotEmpty() }.joinToString("\n"))
        close()
      }
    }

    // Editing an appointment that belongs to a series asks which occurrences to change.
    if (e != null && e.str("recurrence_group_id").isNotEmpty())
      // A non-empty `recurrence_group_id` marks a series member; anything else is saved as a
      // single occurrence.
      askScope(app, "Modifier") { send(it) } else send("single")
  }

  private fun delete() {
    val e = existing ?: return
    // A removed count above 1 switches to the plural message, and a positive `kept` adds a second
    // line. For example, deleted 3 and kept 1 gives two lines.
    fun go(scope: String) = call({ deleteAgenda(e, scope) }, done = { out ->
      val removed = out.int("deleted", 1)
      val kept = out.int("kept")
      app.toast(
        (if (removed > 1) "$removed rendez-vous supprimés."
        else "Rendez-vous supprimé.") +
          (if (kept > 0) "\n$kept gardé(s) : ils ont déjà une note ou des actes." else ""),
      )
      close()
    })
    // Series members ask for a scope, while a single appointment only asks for confirmation.
    if (e.str("recurrence_group_id").isNotEmpty())
      askScope(app, "Supprimer") { go(it) }
    else
      app.confirm("Supprimer ce rendez-vous ?", "Supprimer") { go("single") }
  }
}
