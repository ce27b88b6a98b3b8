/*
 * Keeps the mail screen's state in Compose state and renders it as an account and folder bar, a
 * search field and a paged message list. Data is loaded through host.call in a chain: load()
 * fetches accounts, loadFolders() fetches the chosen account's folders, and loadMessages() fetches
 * a page of messages. Picking an account or folder, or typing a query, resets the page and runs
 * the chain again from the step that changed. Row actions post flag or move requests, then patch
 * the shown list in place instead of reloading it.
 */
package ch.jalverix.companion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

/**
 * The app's "Mail" section: accounts, folders and a paged, searchable message list, all loaded from
 * the app's own API (/api/mail/m/…).
 */
class MailModel(private val host: MainScreen) {
    private val app = host.app
    private val api = host.api
    /**
     * Per-section preference store; only the chosen account id is written here.
     */
    private val prefs = app.platform.prefs("mail")

    private var accounts by mutableStateOf<List<JsonObject>>(emptyList())
    private var folders by mutableStateOf<List<JsonObject>>(emptyList())
    /**
     * Starts from the stored id, or 0 if none was stored; load() switches to the first account
     * when this id is not in the fetched list.
     */
    private var accountId by mutableStateOf(prefs.int("account", 0))
    private var folder by mutableStateOf("INBOX")
    private var query by mutableStateOf("")
    /**
     * Plain field, not Compose state, so changing it alone does not recompose; it only feeds the
     * next fetch.
     */
    private var page = 1
    /**
     * Server-reported message count for the current scope; with shown.size it gives the remaining
     * count on the "load more" button.
     */
    private var total by mutableStateOf(0)
    /**
     * Messages from every page fetched so far, in order; uids are kept unique because the list is
     * keyed by uid.
     */
    private val shown = mutableStateListOf<JsonObject>()

    // null = content shown; else a status line shown at the top of the list
    private var status by mutableStateOf<String?>("Chargement…")

    @Composable
    fun Content() {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().background(C.card).padding(horizontal = 4.dp)) {
                    // account first, then the folder of the chosen account
                    val accLabel = "✉ " + (accounts.firstOrNull { it.int("id") == accountId }?.str("label") ?: "") + (if (accounts.size > 1) " ▾" else "")
                    Flat(accLabel, onClick = ::chooseAccount, size = 13.sp)
                    Flat("📁 ${folderName(folder)} ▾", onClick = ::chooseFolder, size = 13.sp)
                }
                // Debounced server-side search (?q): the query is applied 400 ms after the last keystroke.
                val queryInput = remember { mutableStateOf(query) }
                OutlinedTextField(queryInput.value, { queryInput.value = it }, placeholder = { Text("Rechercher…") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp))
                // Keyed on the text, so each keystroke cancels the previous effect along with its
                // pending delay, and only the last edit survives the 400 ms.
                LaunchedEffect(queryInput.value) {
                    // Compares trimmed text, so typing only a trailing space triggers no fetch.
                    if (queryInput.value.trim() == query) return@LaunchedEffect
                    delay(400)
                    query = queryInput.value.trim(); page = 1; loadMessages()
                }
                LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                    status?.let { s -> item { Empty(s) } }
                    // The empty-list text shows only once loading has finished, never together
                    // with the status line.
                    if (status == null && shown.isEmpty()) item { Empty(if (query.isNotEmpty()) "Aucun message trouvé." else "Aucun message.") }
                    // Duplicate keys in a lazy list throw, which is why loadMessages drops
                    // repeated uids.
                    items(shown, key = { it.str("uid") }) { m -> MessageRow(m) }
                    // Example: total 120 with 50 shown gives "Charger plus (70)"; the button
                    // disappears once shown.size reaches total.
                    if (status == null && shown.size < total) item { Flat("Charger plus (${total - shown.size})", onClick = { page++; loadMessages() }, modifier = Modifier.fillMaxWidth()) }
                    // Bottom padding so the last rows can scroll clear of the floating button.
                    item { Spacer(Modifier.height(80.dp)) }
                }
            }
            FloatingActionButton(onClick = ::compose, modifier = Modifier.align(Alignment.BottomEnd).padding(18.dp), containerColor = C.brand, contentColor = Color.White) {
                Icon(Icons.Default.Create, contentDescription = "Nouveau message")
            }
        }
    }

    @Composable
    private fun MessageRow(mail: JsonObject) {
        val unread = !mail.bool("seen")
        val sentFolder = folders.firstOrNull { it.str("name") == folder }?.str("special") == "sent"
        val fromName = if (sentFolder) "À : " + mail.objects("to").joinToString { it.str("name").ifEmpty { it.str("email") } }
                       else mail.obj("from")?.let { it.str("name").ifEmpty { it.str("email") } } ?: ""
        CardBox(onClick = { open(mail) }, onLongClick = { actions(mail) }) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Txt((if (mail.bool("flagged")) "★ " else "") + fromName, modifier = Modifier.weight(1f), size = 15.sp, bold = unread, maxLines = 1)
                Txt(whenLabel(mail.str("date")), size = 12.sp, color = if (unread) C.brand else C.muted)
            }
            Txt((if (mail.bool("has_attachments")) "📎 " else "") + mail.str("subject").ifEmpty { "(sans objet)" }, size = 14.sp, bold = unread, color = if (unread) C.text else C.muted, maxLines = 2)
            mail.obj("patient")?.let { Chip("👤 ${it.str("name")}") } // linked to a patient
        }
    }

    fun load() {
        // Once accounts are known, a reload skips the account and folder fetches and refetches
        // only page 1 of the current scope.
        if (accounts.isNotEmpty()) { page = 1; loadMessages(); return }
        status = "Chargement…"
        // Failures replace the status line with the error text, or a fallback when the error has
        // no message.
        host.call({ objects(api.get("/api/mail/m/accounts")) }, { status = it.message ?: "Serveur injoignable" }) { accs ->
            accounts = accs
            if (accs.isEmpty()) { status = "Aucune boîte mail configurée pour vous (Mon compte > Messagerie, sur le web)."; return@call }
            // The corrected id is kept in memory only; prefs are written only when the user picks
            // an account in chooseAccount.
            if (accs.none { it.int("id") == accountId }) accountId = accs[0].int("id") // remember a valid pick
            loadFolders()
        }
    }

    private fun loadFolders() {
        host.call({ objects(api.get("/api/mail/m/$accountId/folders")) }, { status = it.message ?: "Serveur injoignable" }) { fs ->
            folders = fs
            // Falls back to INBOX when the current folder is absent from the new account's
            // folders.
            if (fs.none { it.str("name") == folder }) folder = "INBOX"
            // loadFolders ends the chain, so every account switch ends on page 1 of the messages.
            page = 1; loadMessages()
        }
    }

    /**
     * Folders with a known special role get fixed French names; other folders use their "display"
     * value, then the raw name.
     */
    private fun folderName(f: String): String = when (folders.firstOrNull { it.str("name") == f }?.str("special")) {
        "inbox" -> "Boîte de réception"; "sent" -> "Envoyés"; "drafts" -> "Brouillons"; "junk" -> "Indésirables"; "trash" -> "Corbeille"
        else -> folders.firstOrNull { it.str("name") == f }?.str("display") ?: f
    }

    private fun chooseAccount() {
        if (accounts.size < 2) return
        // Example: an account labelled "Pro" with 3 unread becomes "Pro  (3)"; with 0 unread it is
        // just "Pro".
        val labels = accounts.map { it.str("label") + if (it.int("unread") > 0) "  (${it.int("unread")})" else "" }
        val cur = accounts.indexOfFirst { it.int("id") == accountId }
        // Clearing the list first makes loadMessages show the loading line instead of the old
        // account's messages while folders are fetched.
        app.choose("Boîte mail", labels, cur) { i -> accountId = accounts[i].int("id"); prefs.putInt("account", accountId); folder = "INBOX"; shown.clear(); status = "Chargement…"; loadFolders() }
    }

    private fun chooseFolder() {
        if (folders.isEmpty()) return
        val labels = folders.map { folderName(it.str("name")) }
        val cur = folders.indexOfFirst { it.str("name") == folder }
        // Resets to page 1 and empties the list so the new folder loads from the start with the
        // status line visible.
        app.choose("Dossier", labels, cur) { i -> folder = folders[i].str("name"); page = 1; shown.clear(); status = "Chargement…"; loadMessages() }
    }

    private fun loadMessages() {
        // the scope this fetch was started for; a reply for another account, folder or query is dropped
        val acc = accountId; val fo = folder; val q = query; val pg = page
        // only the first load of an empty list shows the status line; "load more" keeps the list
        if (pg == 1 && shown.isEmpty()) status = "Chargement…"
        host.call({ asObj(api.get("/api/mail/m/$acc/messages?folder=${Api.enc(fo)}&page=$pg&q=${Api.enc(q)}")) }, { status = it.message ?: "Serveur injoignable" }) { out ->
            if (acc != accountId || fo != folder || q != query) return@call // a newer fetch replaced the scope
            // Page 1 replaces the list, and later pages append to it; total is overwritten on
            // every reply.
            total = out.int("total"); if (pg == 1) shown.clear()
            // have.add returns false for a uid already shown, so a message that moves onto a later
            // page between fetches is not added twice.
            val have = shown.map { it.str("uid") }.toMutableSet()
            shown += out.objects("messages").filter { have.add(it.str("uid")) }
            status = null
        }
    }

    private fun whenLabel(iso: String): String {
        // Returns an empty label when the date cannot be parsed.
        val instant = T.parse(iso) ?: return ""
        val t = T.local(instant); val today = T.today()
        // Picks one of three formats: same day as today, same year, or an older year.
        return when {
            t.date == today -> T.hm(instant)
            t.year == today.year -> T.dayMonth(t.date)
            else -> T.dmyShort(t.date)
        }
    }

    /**
     * Matches by uid rather than identity, since the list may hold a newer copy of the object;
     * does nothing if the message is no longer shown.
     */
    private fun replace(m: JsonObject, with: JsonObject) { val i = shown.indexOfFirst { it.str("uid") == m.str("uid") }; if (i >= 0) shown[i] = with }

    /**
     * Marks the row as read locally before opening the reader; no flag request is sent from here.
     */
    private fun open(m: JsonObject) { replace(m, m.with("seen", true)); app.push(MailReadScreen(app, accountId, folder, m.str("uid"), folders)) }
    private fun compose() { app.push(ComposeScreen(app, accountId, accounts)) }

    private fun actions(m: JsonObject) {
        // context menu: read/flag toggles, move to…, trash
        val uid = m.str("uid"); val seen = m.bool("seen"); val flagged = m.bool("flagged")
        // Each label is paired with its action, so the index returned by app.choose selects both.
        val items = listOf(
            (if (seen) "Marquer comme non lu" else "Marquer comme lu") to { flags(uid, "seen", !seen) { replace(m, m.with("seen", !seen)) } },
            (if (flagged) "Retirer le suivi" else "★ Assurer un suivi") to { flags(uid, "flagged", !flagged) { replace(m, m.with("flagged", !flagged)) } },
            "Déplacer vers…" to { chooseTarget(app, folders, folder) { target -> move(m, target) } },
            "🗑 Corbeille" to { move(m, "trash") },
        )
        app.choose(m.str("subject").ifEmpty { "(sans objet)" }, items.map { it.first }) { i -> items[i].second() }
    }

    private fun flags(uid: String, flag: String, value: Boolean, done: () -> Unit) {
        // done runs in host.call's success callback, so the local row is updated only after the
        // post returns.
        host.call({ api.post("/api/mail/m/$accountId/flags", jo("folder" to folder, "uids" to listOf(uid), flag to value)) }) { done() }
    }

    private fun move(m: JsonObject, target: String) {
        host.call({ api.post("/api/mail/m/$accountId/move", jo("folder" to folder, "uids" to listOf(m.str("uid")), "target" to target)) }) {
            // Decrementing total keeps the "load more" count equal to the messages not yet shown.
            shown.removeAll { it.str("uid") == m.str("uid") }; total -= 1
            app.toast(if (target == "trash") "Message mis à la corbeille." else "Message déplacé.", false)
        }
    }
}
