package ch.jalverix.companion

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

suspend fun searchPatients(
    q: MutableState<String>,
    screen: MailReadScreen,
    results: MutableState<List<JsonObject>>
) {
    // debounce typing before querying
    delay(300)
    val s = q.value.trim()
    // Fewer than two characters leaves the previous results untouched.
    if (s.length < 2) return
    val patients = runCatching {
        screen.api.get(
            "/api/patients?q=" + Api.enc(s)
        ).objects().filter { it.bool("accessible", true) }.take(15)
    }
    // Any request or parse failure empties the list instead of throwing; a cancelled search stops.
    results.value = patients.getOrElse { if (it is CancellationException) throw it else emptyList() }
}
