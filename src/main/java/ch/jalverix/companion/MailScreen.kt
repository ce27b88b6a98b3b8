/*
 * Lets the user pick a move-target folder other than the current one and passes that folder's name
 * to done.
 */
package ch.jalverix.companion

import kotlinx.serialization.json.JsonObject

fun chooseTarget(
    app: App,
    folders: List<JsonObject>,
    current: String,
    done: (String) -> Unit
) {
    val others = folders.filter { it.str("name") != current }
    // With no other folder, no dialog opens and done is never called.
    if (others.isEmpty()) return
    app.choose(
        title = "Déplacer vers",
        items = others.map { it.str("display") },
        onPick = { i ->
            done(others[i].str("name"))
        }
    )
}
