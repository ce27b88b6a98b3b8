/*
 * Posts a flag update that marks the screen's single message, by uid, as flagged.
 */
package ch.jalverix.companion

import kotlinx.serialization.json.JsonElement

suspend fun markFlagged(screen: MailReadScreen): JsonElement =
    screen.api.post("/api/mail/m/${screen.account}/flags",
            jo("folder" to screen.folder, "uids" to listOf(screen.uid), "flagged" to true))
