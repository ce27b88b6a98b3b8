/*
 * Loads one patient's record, phones, diagnoses, monitoring checks, upcoming appointments and
 * consultation reports once when the screen is created, then shows them read-only as a scrolling
 * list of cards. The init block gathers all six responses into a single map stored in data.
 * Content shows a placeholder until that map is set, then hands it to body, which builds each
 * section in a fixed order. After loading, the only state that changes is the expanded list, which
 * records which report cards show their full text.
 */
package ch.jalverix.companion

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonElement

/** Lecture seule : pas de création/modification ici. */
class PatientScreen(app: App, private val id: Int) : Screen(app) {
    /**
     * Null until the load succeeds. It then holds the responses under the keys patient, phones,
     * dx, checks, appts and reports, which body reads without further checks.
     */
    private var data by mutableStateOf<Map<String, JsonElement>?>(null)
    /**
     * Set only by the failure lambda, and shown in place of the loading text while data stays
     * null.
     */
    private var error by mutableStateOf<String?>(null)
    /**
     * Keys of report cards the user has opened. Because it is a state list, adding or removing a
     * key recomposes the card.
     */
    private val expanded = mutableStateListOf<String>()

    init {
        // Captured once and passed as the start parameter, so the agenda query is tied to the
        // moment the screen was created.
        val now = T.iso(T.now())
        // Only the monitoring request is wrapped, so its failure substitutes jo() instead of
        // aborting. An exception from any other request stops the map from being built, so data
        // never receives a partial map.
        call({
            mapOf(
                "patient" to api.get("/api/patients/$id"),
                "phones" to api.get("/api/patients/$id/phones"),
                "dx" to api.get("/api/patients/$id/diagnoses"),
                "checks" to runCatching { api.get("/api/monitoring/patients/$id") }.getOrElse { jo() },
                "appts" to api.get("/api/agenda?patient_id=$id&start=${Api.enc(now)}"),
                "reports" to api.get("/api/patients/$id/consultation-reports"),
            )
        }, { error = it.message ?: "Dossier inaccessible" }, { data = it })
    }

    @Composable
    override fun Content() {
        Column(Modifier.fillMaxSize()) {
            TopBar("Dossier", { close() })
            val d = data
            // Once data is set the error text is no longer read. Before that, a failed load shows
            // its message and a pending load shows the loading text.
            if (d == null) Empty(error ?: "Chargement…") else LazyColumn(Modifier.fillMaxSize()) {
                body(d)
            }
        }
    }

    private fun LazyListScope.body(d: Map<String, JsonElement>) {
        // getValue and the !! calls below cannot miss a key, because init always builds the map
        // with all six entries.
        val p = asObj(d.getValue("patient"))
        item {
            CardBox {
                Txt("${str(p,"first_name")} ${str(p,"last_name")}", 21.sp, bold = true)
                val bits = listOfNotNull(
                    str(p, "birth_date").takeIf { it.isNotEmpty() }?.let { "né(e) le " + T.date(it) },
                    str(p, "avs_number").takeIf { it.isNotEmpty() }?.let { "AVS $it" },
                ).joinToString(" · ")
                if (bits.isNotEmpty()) Txt(bits, 13.sp, color = C.muted)
                // Each referent kind maps to fields such as referent_psychiatre_name. A kind with
                // an empty name is skipped, and the site is appended in parentheses only when
                // present, e.g. "Psychologue : A (B)".
                for ((key, label) in listOf("psychiatre" to "Psychiatre", "psychologue" to "Psychologue",
                    "dieteticien" to "Diététicien")) {
                    val nm = str(p, "referent_${key}_name")
                    if (nm.isNotEmpty()) {
                        val site = str(p, "referent_${key}_site_name").takeIf { it.isNotEmpty() }
                        Txt("$label : $nm" + (site?.let { " ($it)" } ?: ""), 14.sp)
                    }
                }
            }
        }
        // When there are no phones, the whole section, header included, is omitted.
        d["phones"]!!.objects().takeIf { it.isNotEmpty() }?.let { phones ->
            item { Txt("Téléphones", 13.sp, bold = true, color = C.muted) }
            items(phones.size) { i ->
                val ph = phones[i]
                // Spaces are removed before dialling, so "12 34" is passed as "1234".
                CardBox(onClick = { platform.dial(str(ph, "number").replace(" ", "")) }) {
                    Txt("📞 ${str(ph, "number")}", 16.sp, bold = true, color = C.brand)
                    Txt(str(ph, "phone_type") + if (bool(ph, "is_emergency")) " · urgence" else "", 12.sp,
                        color = C.muted)
                }
            }
        }
        // Rejected diagnoses are dropped before the emptiness check, so a patient with only
        // rejected entries gets no section. Suggested ones stay, but are marked and dimmed.
        d["dx"]!!.objects().filter { str(it, "status") != "rejected" }.takeIf { it.isNotEmpty() }?.let { dx ->
            item { Txt("Diagnostics", 13.sp, bold = true, color = C.muted) }
            item {
                CardBox {
                    for (o in dx) {
                        val star = if (bool(o, "is_primary")) "★ " else ""
                        val susp = if (str(o, "status") == "suggested") " (non validé)" else ""
                        Txt(star + "${str(o, "icd11_code")} ${str(o, "icd11_title")}" + susp, 14.sp,
                            color = if (susp.isEmpty()) C.text else C.muted)
                    }
                }
            }
        }
        val checks = asObj(d.getValue("checks"))
        val alerts = checks.objects("alerts")
        val all = checks.objects("checks")
        if (alerts.isNotEmpty() || all.isNotEmpty()) {
            item { Txt("Suivi", 13.sp, bold = true, color = C.muted) }
            item {
                // The card gets the warning accent whenever at least one alert exists.
                CardBox(accent = if (alerts.isNotEmpty()) C.warning else null) {
                    for (a in alerts) {
                        val tag = if (str(a, "reason") == "outdated") "à refaire" else "à faire"
                        Txt("⚠ ${str(a, "check_label")} $tag — ${str(a, "trigger")}", 14.sp, bold = true,
                            color = C.warning)
                    }
                    // A check is skipped when its key matches some alert's check_key, so nothing
                    // is listed twice.
                    for (c in all.filter { str(it, "key") !in alerts.map { al -> str(al, "check_key") } }) {
                        val st = str(c, "status")
                        // Any other status, including an empty one, reads as not done.
                        val txt = when (st) {
                            "normal" -> "normal (${T.date(str(c, "done_on"))})"
                            "pending" -> "prescrit le ${T.date(str(c, "prescribed_on"))}"
                            "abnormal" -> "anormal (${T.date(str(c, "done_on"))})"
                            else -> "non fait"
                        }
                        Txt("${str(c, "label")} : $txt", 14.sp,
                            color = if (str(c, "status") == "abnormal") C.danger else C.text)
                    }
                }
            }
        }
        // Cancelled appointments are removed, then the first five are kept in response order.
        // Unlike the sections above, the header always stays and a placeholder replaces an empty
        // list.
        d["appts"]!!.objects().filter { str(it, "status") != "cancelled" }.take(5).let { appts ->
            item { Txt("Rendez-vous", 13.sp, bold = true, color = C.muted) }
            if (appts.isEmpty()) item { Empty("Aucun rendez-vous") }
            items(appts.size) { i ->
                val a = appts[i]
                CardBox {
                    Txt(T.localDateTime(str(a, "start_time")) +
                        if (bool(a, "is_video")) " · visio" else "", 15.sp, bold = true)
                    Txt(str(a, "title"), 13.sp, color = C.muted)
                }
            }
        }
        // Reports are ordered newest first by report_date, falling back to validated_at when it is
        // empty. The values are compared as strings, and only fifteen are kept.
        val reports = d["reports"]!!.objects()
            .sortedByDescending { str(it, "report_date").ifEmpty { str(it, "validated_at") } }
            .take(15)
        item { Txt("Rapports", 13.sp, bold = true, color = C.muted) }
        if (reports.isEmpty()) item { Empty("Aucun rapport") }
        items(reports.size) { i ->
            val r = reports[i]
            // The key joins id and title, so two reports sharing both would open and close
            // together.
            val key = str(r, "id") + str(r, "title")
            val open = key in expanded
            // open is read during composition. The click toggles membership, and the resulting
            // state list change recomposes the card with the new value.
            CardBox(onClick = { if (open) expanded.remove(key) else expanded.add(key) }) {
                Txt(str(r, "title"), 15.sp, bold = true)
                val date = str(r, "report_date").ifEmpty { str(r, "validated_at") }
                val meta = listOfNotNull(T.localDateTime(date),
                    str(r, "author_name").takeIf { it.isNotEmpty() }).joinToString(" · ")
                Txt(meta, 12.sp, color = C.muted)
                // A collapsed card shows at most three lines of content; an opened one has no
                // limit.
                Txt(str(r, "content"), 14.sp, maxLines = if (open) Int.MAX_VALUE else 3)
            }
        }
        // Adds space after the last card.
        item { Spacer(Modifier.height(24.dp)) }
    }
}
