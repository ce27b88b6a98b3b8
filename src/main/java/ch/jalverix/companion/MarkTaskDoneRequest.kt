/*
 * Sends a PATCH that sets one task's status to done, using its id field in the path.
 */
package ch.jalverix.companion

import kotlinx.serialization.json.JsonObject

internal class MarkTaskDoneRequest(private val screen: MainScreen, private val task: JsonObject) {
    suspend operator fun invoke() = screen.api.patch("/api/tasks/${int(task, "id")}", jo("status" to "done"))
}
