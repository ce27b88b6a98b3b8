package ch.jalverix.companion

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class AppointmentScreen : Screen() {
  var guestsChanged = false
  private val existing: JsonObject?
  val guestEmails: SnapshotStateList<String>
  private val statuses: List<Pair<String, String>>
  private val repeats: List<Pair<String, String>>

  private fun inviteEmail() {
    app.prompt("Inviter par e-mail", hint = "adresse@exemple.ch", cta = "Ajouter", keyboardType = KeyboardType.Email) { raw ->
      val email = raw.trim().lowercase()
      when {
        !email.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) -> app.toast("Adresse e-mail invalide.", false)
        // Addresses are trimmed and lowercased first, so a case variant of an address already in
        // the list is ignored without a message.
        email in guestEmails -> {}
        else -> {
          guestEmails.add(email)
          guestsChanged = true
        }
      }
    }
  }


  private fun save() {
    // Blocks a second submit while a request is in flight. send() sets the flag and only a failure
    // clears it.
    if (saving) return
    val e = existing
    val nonPatient = isNonPatient()
    val t = type()

    val patientName = (if (nonPatient) title else patientText).trim()
    if (!nonPatient && patientId == null) return app.toast("Choisissez un patient dans la liste.")
    if (nonPatient && patientName.isEmpty()) return app.toast("Indiquez un titre.")
    // An equal start and end is rejected too, so zero-length appointments are never saved.
    if (end <= start) return app.toast("L'heure de fin doit être après l'heure de début.")

    // start and end are minutes since midnight, so 570 becomes 9:30.
    val startDT = T.at(day, start / 60, start % 60)
    val endDT = T.at(day, end / 60, end % 60)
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
        // A non-numeric count falls back to 1, and numbers are clamped to 1..104, so "0" becomes 1
        // and "200" becomes 104.
        body["occurrences"] = count.toIntOrNull()?.coerceIn(1, 104) ?: 1
        if (rtype == "custom") {
          // A missing or non-numeric interval stops the save with a toast before saving is set, so
          // the user can correct it and retry. The interval is not clamped.
          body["recurrence_interval_days"] =
            interval.toIntOrNull() ?: return app.toast("Indiquez l'intervalle en jours.")
        }
      }
    }

    fun send(scope: String) {
      saving = true
      call(
        saveSend(e, this, scope, body),
        // Reset only on failure: on success the screen closes.
        onError = { saving = false; app.toast(it.message ?: "Erreur") },
      ) { (out, followUps) ->
        // Describes one post-save mail by its *_mail field: the recipients when
        // it was sent, else the backend's `error` string.
        fun part(key: String, okText: String): String? {
          val mail = out.obj(key) ?: return null
          return mail.arr("sent_to")?.let { sent ->
            "$okText ${sent.joinToString(", ") { (it as? JsonPrimitive)?.content ?: "" }}."
          } ?: mail.str("error")
        }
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
    if (e != null && !(e.str("recurrence_group_id")).isNullOrEmpty())
      app.askScope("Modifier") { send(it) } else send("single")
  }

  private fun delete() {
    // A new appointment has nothing to delete.
    val e = existing ?: return
    fun go(scope: String) = call(deleteGo(this, e, scope), onResult = { out ->
      val removed = out.int("deleted", 1)
      val kept = out.int("kept")
      app.toast(
        (if (removed > 1) "$removed rendez-vous supprimés."
        else "Rendez-vous supprimé.") +
          (if (kept > 0) "\n$kept gardé(s) : ils ont déjà une note ou des actes." else ""),
      )
      close()
    })
    if (!(e.str("recurrence_group_id")).isNullOrEmpty())
      app.askScope("Supprimer", onPick = { go(it) })
    else
      app.confirm("Supprimer ce rendez-vous ?", cta = "Supprimer") { go("single") }
  }
}
