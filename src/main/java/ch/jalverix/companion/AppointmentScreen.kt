package ch.jalverix.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject

class AppointmentScreen(
    app: App,
    private val existing: JsonObject?,
    newStart: Instant?,
    private val wantPractitioner: Int,
    private val readOnly: Boolean,
) : Screen(app) {

    private var types            by mutableStateOf(listOf<JsonObject>())
    private var calendars        by mutableStateOf(listOf<JsonObject>())
    private var colleagues       = listOf<JsonObject>()
    private var loaded           by mutableStateOf(false)
    private var error            by mutableStateOf<String?>(null)
    private var saving           by mutableStateOf(false)

    private var day              by mutableStateOf(T.today())
    private var start            by mutableStateOf(9 * 60)
    private var end              by mutableStateOf(10 * 60)
    private var endTouched       = false

    private var patientId        by mutableStateOf<Int?>(null)
    private var patientLabel     = ""
    private var patientText      by mutableStateOf("")
    private var suggestions      by mutableStateOf<List<JsonObject>?>(null)

    private var calendarIdx      by mutableStateOf(0)
    private var typeIdx          by mutableStateOf(0)
    private var title            by mutableStateOf("")
    private var video            by mutableStateOf(false)
    private var reminders        by mutableStateOf(false)
    private var location         by mutableStateOf("")
    private var notes            by mutableStateOf("")
    private var statusIdx        by mutableStateOf(0)
    private var repeatIdx        by mutableStateOf(0)
    private var interval         by mutableStateOf("7")
    private var count            by mutableStateOf("10")

    // Invited colleagues (user id, name) and external guests by e-mail.
    val guestUsers               = androidx.compose.runtime.mutableStateListOf<Pair<Int, String>>()
    val guestEmails              = androidx.compose.runtime.mutableStateListOf<String>()
    var guestsChanged            = false
        private set

    private var picking          by mutableStateOf<String?>(null)

    private val statuses = listOf(
        "planned" to "Planifié",
        "confirmed" to "Confirmé",
        "done" to "Effectué",
        "cancelled" to "Annulé",
    )
    private val repeats = listOf(
        "none" to "Aucune",
        "weekly" to "Chaque semaine",
        "biweekly" to "Tous les 15 jours",
        "monthly" to "Toutes les 4 semaines",
        "custom" to "Tous les … jours",
    )
    private val nonPatient = setOf("administratif", "absence")


    init {
        if (existing != null) {
            // An unparseable start or end time falls back to the current time instead of failing.
            val s = T.local(T.parse(existing.str("start_time")) ?: T.now())
            val e = T.local(T.parse(existing.str("end_time")) ?: T.now())
            day   = s.date
            start = s.hour * 60 + s.minute
            end   = e.hour * 60 + e.minute
            // A patient id of 0 or below means the appointment has no patient.
            val pid = existing.int("patient_id"); patientId = if (pid > 0) pid else null
            if (existing.str("patient_last_name").isNotEmpty())
                patientLabel = patientName(existing.str("patient_first_name"), existing.str("patient_last_name"))
            patientText = patientLabel
            // With a patient set, the title is left empty.
            title       = if (patientId != null) "" else existing.str("title")
            video       = existing.bool("is_video"); reminders = existing.bool("reminders")
            location    = existing.str("location");   notes = existing.str("notes")
            // A missing status counts as planned, and an unrecognised one also falls back to index
            // 0.
            statusIdx   = statuses.indexOfFirst { it.first == existing.str("status").ifEmpty { "planned" } }.coerceAtLeast(0)
        } else {
            val s = T.local(newStart ?: T.now())
            // A new appointment lasts one hour and wraps past midnight: a 23:30 start (1410) gives
            // an end of 30, that is 00:30.
            day = s.date; start = s.hour * 60 + s.minute; end = (start + 60) % (24 * 60)
        }

        // Types are required; the other lists fall back to empty when their request fails.
        call({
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

            // Invitees with a user id become colleague guests; those with only an e-mail become
            // external guests, and entries with neither are dropped.
            inv.forEach { a ->
                if (a.int("user_id") > 0) guestUsers.add(a.int("user_id") to a.str("name"))
                else if (a.str("email").isNotEmpty()) guestEmails.add(a.str("email"))
            }

            val want = existing?.int("practitioner_id") ?: wantPractitioner
            // With no matching calendar, or an empty list, the first entry (index 0) is selected.
            calendarIdx = calendars.indexOfFirst { it.int("user_id") == want }.coerceAtLeast(0)
            if (existing != null) {
                val atid = existing.int("appointment_type_id").takeIf { it > 0 }
                // Index 0 of the type picker stands for no type, so a match at list position n is
                // stored as n + 1, and an unknown type id gives -1 + 1 = 0.
                if (atid != null) typeIdx = types.indexOfFirst { it.int("id") == atid } + 1
            }
            // Set only on success; after a failed types request the screen stays unloaded and
            // shows the error instead.
            loaded = true
        }
    }
}
