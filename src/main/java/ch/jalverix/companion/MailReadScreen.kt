/*
 * Shows one mail message, loaded from the server by account, folder and uid, and offers reply,
 * forward, move, attachment download and filing into a patient chart. The constructor starts the
 * fetch through call and stores the result in msg, or the failure text in error. Both are Compose
 * state, so Content switches from the loading text to the message body or the error. Body renders
 * either plain text or HTML; remote images stay blocked until the banner flips remote. Move, mark
 * and file actions post through call, then toast or close the screen.
 */
package ch.jalverix.companion

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

class MailReadScreen(
    app: App,
    internal val account: Int,
    internal val folder: String,
    internal val uid: String,
    private val folders: List<JsonObject>,
) : Screen(app) {
    /**
     * Null until the load succeeds; Content treats null as "still loading or failed".
     */
    private var msg: JsonObject? by mutableStateOf(null)
    /**
     * Set only by the load's failure callback; shown in place of the loading text while msg stays
     * null.
     */
    private var error: String? by mutableStateOf(null)
    /**
     * Starts false for every new screen and is only ever set to true, so images unblocked here
     * stay shown until the screen closes.
     */
    private var remote by mutableStateOf(false) // images distantes

    init {
        call({
            // Folder and uid pass through Api.enc before entering the query string; the fallback
            // message below covers exceptions whose message is null.
            api.get("/api/mail/m/$account/message?folder=${Api.enc(folder)}&uid=${Api.enc(uid)}").asObj()
        }, { error = it.message ?: "Serveur injoignable" }) { msg = it }
    }

    @Composable
    override fun Content() = Column(Modifier.fillMaxSize()) {
        // Trash reuses move with the target "trash", so a successful delete also closes this
        // screen.
        TopBar("Message", { close() }) {
            BarIcon(Icons.Default.Delete, "Corbeille", onClick = { move("trash") })
        }
        // Actions de réponse en ligne
        Row(
            Modifier
                .fillMaxWidth()
                .background(C.card)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.Top,
        ) {
            Flat("↩ Répondre", size = 13.sp, onClick = { reply("reply") })
            Flat("↩↩ Répondre à tous", size = 13.sp, onClick = { reply("reply_all") })
            Flat("➜ Transférer", size = 13.sp, onClick = { reply("forward") })
            Flat("📁 Classer au dossier", size = 13.sp, onClick = { fileToChart() })
            Flat("⋯ Plus", size = 13.sp, onClick = { more() })
        }
        // Copied into a local value so the null check smart-casts; msg is a delegated mutable
        // property.
        val m = msg
        if (m == null) {
            Empty(error ?: "Chargement…")
        } else {
            Body(m)
        }
    }

    @Composable
    private fun ColumnScope.Body(m: JsonObject) {
        // An empty html field selects the plain-text layout.
        val html = m.str("html")
        if (html.isEmpty()) {
            // Plain text puts the header and body in one scroll column that takes all the
            // remaining height.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(14.dp)) {
                Head(m)
                SelectionContainer { Txt(m.str("text"), size = 15.sp) }
            }
        } else {
            // The HTML header is capped at 300dp and scrolls on its own, so the HtmlView below
            // gets the rest of the height through weight(1f).
            Column(Modifier.heightIn(max = 300.dp).verticalScroll(rememberScrollState()).padding(top = 14.dp, start = 14.dp, end = 14.dp)) {
                Head(m)
                if (!remote && html.contains(Regex("<img[^>]+src=[\"']https?:", RegexOption.IGNORE_CASE)))
                    Flat("Images distantes bloquées — les afficher", size = 12.sp) { remote = true }
            }
            // Remote is read on each recomposition, so tapping the banner re-renders the view with
            // images allowed.
            platform.HtmlView(html, remote, Modifier.weight(1f).fillMaxWidth())
        }
    }

    @Composable
    private fun Head(m: JsonObject) {
        Txt(m.str("subject").ifEmpty { "(sans objet)" }, size = 19.sp, bold = true)
        Spacer(Modifier.height(8.dp))
        m.obj("from")?.let { Txt("De : ${addr(it)}", size = 14.sp) }
        // The To and Cc lines are left out entirely when their lists are empty.
        m.objects("to").takeIf { it.isNotEmpty() }?.let { Txt("À : ${it.joinToString { a -> addr(a) }}", color = C.muted, size = 13.sp) }
        m.objects("cc").takeIf { it.isNotEmpty() }?.let { Txt("Cc : ${it.joinToString { a -> addr(a) }}", color = C.muted, size = 13.sp) }
        // The date line is skipped when the field is empty; otherwise T.localDateTime formats it.
        if (m.str("date").isNotEmpty()) Txt(T.localDateTime(m.str("date")), color = C.muted, size = 12.sp)
        // Pont patient : ouvrir le dossier depuis l'e-mail.
        m.obj("patient")?.let { p ->
            Chip("👤 ${p.str("name")} — ouvrir le dossier", size = 13.sp, onClick = {
                app.push(PatientScreen(app, p.int("id")))
            })
        }
        // Pièces jointes
        m.objects("attachments").takeIf { it.isNotEmpty() }?.let { list ->
            Spacer(Modifier.height(8.dp))
            // Each attachment gets its own button, and each button starts a separate download.
            list.forEach { a ->
                Flat("📎 ${a.str("filename")}  (${sizeLabel(a.long("size"))})") { openAttachment(a) }
            }
        }
        Spacer(Modifier.height(10.dp))
    }

    /**
     * Gives "name <email>" when a name exists, else the bare email. For example, name "A" and
     * email "a@x" yield "A <a@x>".
     */
    private fun addr(a: JsonObject) = if (a.str("name").isNotEmpty()) "${a.str("name")} <${a.str("email")}>" else a.str("email")

    private fun openAttachment(a: JsonObject) {
        // Replaces each of \ / : * ? " < > | with "_", so "a/b.pdf" becomes "a_b.pdf". The default
        // name applies only when the filename is empty.
        val name = a.str("filename").replace(Regex("[\\\\/:*?\"<>|]"), "_").ifEmpty { "piece-jointe" }
        app.toast("Téléchargement…", false)
        call({
            // The attachment's index field selects which part the server returns as bytes.
            api.bytes("/api/mail/m/$account/attachment?folder=${Api.enc(folder)}&uid=${Api.enc(uid)}&index=${a.int("index")}")
        }) { data ->
            val mime = a.str("content_type").ifEmpty { "application/octet-stream" }
            platform.openFile(name, mime, data)
        }
    }

    private fun reply(mode: String) {
        // Does nothing until the message has loaded; ComposeScreen receives the loaded message
        // along with folder and uid.
        val m = msg ?: return
        app.push(ComposeScreen(app, account, emptyList(), mode, folder, uid, m))
    }

    private fun more() {
        // The label order matters: choose reports an index into the labels, which is used to look
        // up the matching action in the same list.
        val opts = listOf(
            "Marquer comme non lu" to { call({ markUnseen(this) }) { close() } },
            "★ Assurer un suivi" to { call({ markFlagged(this) }) { app.toast("Suivi ajouté.", false) } },
            "Déplacer vers…" to { chooseTarget(app, folders, folder) { move(it) } },
        )
        // The chosen action runs through call; marking unread closes the screen on success, while
        // flagging only toasts.
        app.choose(null, opts.map { it.first }) { opts[it].second() }
    }

    /**
     * Sends a one-element uid list. Toast and close run only on success, so a failed move leaves
     * the screen open.
     */
    private fun move(target: String) = call({
        api.post(
            "/api/mail/m/$account/move",
            jo("folder" to folder, "uids" to listOf(uid), "target" to target),
        )
    }) {
        app.toast(if (target == "trash") "Message mis à la corbeille." else "Message déplacé.", false)
        close()
    }

    // Classer au dossier : propose le patient détecté, sinon cherche.
    private fun fileToChart() {
        // Null both when the server detected no patient and when the message has not loaded yet.
        val patient = msg?.obj("patient")
        if (patient != null) {
            // The neutral button lets the user reject the detected patient and search for another.
            app.confirm(
                "Classer ce message et ses pièces jointes dans le dossier de ${patient.str("name")} ?",
                "Classer", "Classer au dossier", neutral = "Autre patient…",
                onOk = { file(patient.int("id"), patient.str("name")) },
                onNeutral = { searchPatient() },
            )
        } else searchPatient()
    }

    private fun searchPatient() {
        // The remembered query and hits live only as long as this dialog stays composed, so every
        // opening starts with an empty search.
        app.dialog = {
            val query = remember { mutableStateOf("") }
            val hits = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
            // LaunchedEffect restarts on every change of `query` and cancels the pending search.
            LaunchedEffect(query.value) { searchPatients(query, this@MailReadScreen, hits) }
            AlertDialog(
                onDismissRequest = { app.closeDialog() },
                confirmButton = {},
                dismissButton = { TextButton({ app.closeDialog() }) { Txt("Fermer") } },
                title = { Txt("Classer au dossier", bold = true) },
                text = {
                    Column {
                        OutlinedTextField(query.value, { query.value = it }, singleLine = true,
                            placeholder = { Txt("Nom du patient") }, modifier = Modifier.fillMaxWidth())
                        LazyColumn(Modifier.heightIn(max = 280.dp)) {
                            // Each row receives this screen along with the current hit list and
                            // its index.
                            items(hits.value.size) { i -> PatientListItem(hits.value, i, this@MailReadScreen) }
                        }
                    }
                },
            )
        }
    }

    /**
     * Posts the account, folder and uid. The count below is the length of the returned documents
     * array, or 0 when that array is missing.
     */
    internal fun file(patientId: Int, name: String) = call({
        api.post(
            "/api/mail/patient/$patientId/file-message",
            jo("account_id" to account, "folder" to folder, "uid" to uid),
        ).asObj()
    }) { out ->
        val n = out.arr("documents")?.size ?: 0
        // For example, three filed documents give "(3 document(s))".
        app.toast("Classé dans le dossier de $name ($n document(s)).")
    }
}
