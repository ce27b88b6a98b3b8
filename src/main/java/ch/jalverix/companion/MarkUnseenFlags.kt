/*
 * Posts a flag update to the same endpoint that marks the screen's single message as unread.
 */
package ch.jalverix.companion

import kotlinx.serialization.json.JsonElement

suspend fun markUnseen(screen: MailReadScreen): JsonElement =
    screen.api.post("/api/mail/m/${screen.account}/flags",
            jo("folder" to screen.folder, "uids" to listOf(screen.uid), "seen" to false))
