/*
 * Loads one computer's sign-in request by its id and its URL-encoded key, then lets the user
 * approve it with a fingerprint signature or refuse it. Three Compose state fields drive what is
 * drawn. `request` stays null until the first answer arrives, `error` holds a load failure, and
 * `busy` disables both buttons while an answer is in flight. Both answers post to the same
 * approvals endpoint, and the server's reply replaces `request`. The status branch in `Content`
 * then redraws as approved or refused without another fetch.
 */
package ch.jalverix.companion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Demande de connexion d'un ordinateur, approuvée sur ce téléphone avec l'empreinte ou refusée.
 *  [key] identifie la demande ; l'écran marche aussi sans session ouverte. */
class ApproveScreen(app: App, private val id: Int, private val key: String) : Screen(app) {
    override val locked = false
    private var request by mutableStateOf<JsonObject?>(null)
    private var error by mutableStateOf<String?>(null)
    private var busy by mutableStateOf(false)

    init {
        // The key goes into a query string, so it is encoded first. If the load fails, `error`
        // takes the failure's message or a fixed fallback, and `Content` shows it in place of the
        // loading text.
        call({ api.get("/api/companion/approvals/$id?key=${Api.enc(key)}").asObj() }, { error = it.message ?: "Serveur injoignable" }) {
            request = it
        }
    }

    @Composable
    override fun Content() {
        Column(Modifier.fillMaxSize()) {
            TopBar("Demande de connexion", { close() })
            // `return@Column` leaves only the outer column's lambda, so the top bar and its close
            // button stay usable while loading or after an error.
            val r = request ?: return@Column Empty(error ?: "Chargement…")
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Txt("Un ordinateur demande à se connecter au compte de ${r.str("user_name")}.", 16.sp, bold = true)
                // Pairs with an empty value are dropped, so a request with no `ip` shows only the
                // "Appareil" and "Demandée" lines.
                listOf("Appareil" to r.str("client"), "Adresse" to r.str("ip"), "Demandée" to T.localDateTime(r.str("created_at")))
                    .filter { it.second.isNotEmpty() }
                    .forEach { (label, value) -> Txt("$label : $value", 14.sp, color = C.muted) }
                // Any status other than the three named ones, including a missing one, falls to
                // the expired text.
                when (r.str("status")) {
                    "pending" -> {
                        Button({ approve() }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Approuver avec l'empreinte") }
                        OutlinedButton({ refuse() }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Refuser") }
                    }
                    "approved" -> Txt("Connexion approuvée.", 15.sp, color = C.ok)
                    "refused" -> Txt("Connexion refusée.", 15.sp, color = C.danger)
                    else -> Txt("Cette demande a expiré.", 15.sp, color = C.muted)
                }
            }
        }
    }

    /** Signs the request's key with this phone's key after the fingerprint. */
    private fun approve() {
        // Set before the coroutine starts, so both buttons are disabled for as long as the
        // fingerprint prompt is open.
        busy = true
        scope.launch {
            val signature = app.device.sign("Approuver la connexion", "Posez votre doigt pour confirmer", key)
            // A null signature means no signature was obtained. Nothing is sent, `busy` is reset
            // and the request stays pending, so the user can try again.
            if (signature == null) { busy = false; return@launch }
            // The signed payload is the request's own key, sent together with this device's id.
            answer("approve", jo("key" to key, "device_id" to app.device.id(), "signature" to signature))
        }
    }

    private fun refuse() {
        busy = true
        answer("refuse", jo("key" to key))
    }

    /**
     * On success the reply becomes the new `request`. On failure only a toast is shown and `busy`
     * is cleared, so the pending buttons come back.
     */
    private fun answer(what: String, body: JsonObject) =
        call({ api.post("/api/companion/approvals/$id/$what", body).asObj() }, { busy = false; app.toast(it.message ?: "Erreur") }) {
            busy = false
            request = it
        }
}
