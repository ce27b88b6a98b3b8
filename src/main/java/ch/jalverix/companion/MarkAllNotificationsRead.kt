/*
 * Sends one POST to the read-all notifications endpoint through the screen's API.
 */
package ch.jalverix.companion

internal class MarkAllNotificationsRead(private val screen: MainScreen) {
    suspend operator fun invoke() = screen.api.post("/api/notifications/read-all")
}
