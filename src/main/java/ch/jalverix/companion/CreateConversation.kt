/*
 * Starts a chat conversation with the chosen person by posting their id to the API.
 */
package ch.jalverix.companion

import kotlinx.serialization.json.JsonObject

suspend fun createConversation(s: MainScreen, people: List<JsonObject>, i: Int): JsonObject =
    s.api.post("/api/chat/conversations", jo("user_ids" to listOf(int(people[i], "id")))).asObj()
