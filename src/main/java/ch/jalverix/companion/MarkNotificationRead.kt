/*
 * Marks one notification as read by posting to a path built from its id field.
 */
package ch.jalverix.companion

import kotlinx.serialization.json.JsonObject

internal class MarkNotificationRead(private val screen: MainScreen, private val notification: JsonObject) {
    suspend operator fun invoke() = screen.api.post("/api/notifications/${int(notification, "id")}/read")
}
