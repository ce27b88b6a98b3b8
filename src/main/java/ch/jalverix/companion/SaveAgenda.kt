/*
 * Creates or patches an agenda entry, then replaces its invitees if guests changed, returning the
 * saved object with a user message or null.
 */
package ch.jalverix.companion

import kotlinx.serialization.json.JsonObject

internal suspend fun AppointmentScreen.saveAgenda(
    e: JsonObject?,
    scope: String,
    body: Map<String, Any?>,
): Pair<JsonObject, String?> {
    val saved = asObj(
        if (e != null) api.patch("/api/agenda/${int(e, "id")}?scope=$scope", asObj(json(body)))
        else api.post("/api/agenda", asObj(json(body)))
    )
    // Invitees are only sent for a saved entry with a positive id.
    if (!guestsChanged || int(saved, "id") <= 0) return saved to null
    val invited = objects(
        api.put(
            "/api/agenda/${int(saved, "id")}/invitees",
            jo(
                "user_ids" to guestUsers.map { it.first },
                "guests" to guestEmails.map { mapOf("email" to it) },
            ),
        ),
    )
    // An invitee counts as failed when it has both an email and a send_error, and only the first
    // error is shown.
    return saved to invited.filter { str(it, "email").isNotEmpty() && str(it, "send_error").isNotEmpty() }
        .let { failed ->
            when {
                failed.isNotEmpty() -> "Invitation non envoyée à " +
                    failed.joinToString { str(it, "email") } + " : " +
                    str(failed.first(), "send_error")
                invited.isNotEmpty() -> "Invitations envoyées."
                else -> null
            }
        }
}
