/*
 * Deletes the agenda entry with e's id under the given scope.
 */
package ch.jalverix.companion

import kotlinx.serialization.json.JsonObject

internal suspend fun AppointmentScreen.deleteAgenda(e: JsonObject, scope: String): JsonObject =
    asObj(api.delete("/api/agenda/${int(e, "id")}?scope=$scope"))
