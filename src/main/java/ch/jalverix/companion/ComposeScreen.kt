/*
 * Runs a screen for writing an email that is new, a reply, a reply-to-all or a forward, with every
 * editable field held as Compose state so the form redraws as it changes. On creation the account
 * list is fetched if none was passed, and then prefill fills the recipients, subject and body from
 * the original message and the sending account's signature. Content draws the form, chooseFrom
 * switches the sending account, and pick adds files. send checks the recipients, builds the
 * request body and posts it, closing the screen on success, while leave asks before throwing away
 * a started message.
 */
package ch.jalverix.companion

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlin.io.encoding.Base64

/**
 * Rédaction d'un message : nouveau, réponse, réponse à tous ou transfert.
 *
 * En réponse ou transfert, les champs se pré-remplissent et le corps cite le message
 * d'origine. Les pièces jointes choisies sont envoyées avec le message.
 */
class ComposeScreen(
    app: App,
    private var account: Int,
    accounts: List<JsonObject>,
    private val mode: String = "new",
    private val folder: String? = null,
    private val uid: String? = null,
    private val original: JsonObject? = null,
) : Screen(app) {

    /**
     * Shadows the constructor parameter with observable state, so the fetch in init and the copy
     * made in chooseFrom both redraw the header.
     */
    private var accounts by mutableStateOf(accounts)
    private var to by mutableStateOf("")
    private var cc by mutableStateOf("")
    private var bcc by mutableStateOf("")
    private var showBcc by mutableStateOf(false)
    private var subject by mutableStateOf("")
    private var text by mutableStateOf("")
    /**
     * pick keeps the combined byte size of these files at or below 20,000,000.
     */
    private val attached = mutableStateListOf<PickedFile>()
    private var sending by mutableStateOf(false)
    /**
     * Set only in forward mode when the original has attachments; it is shown under the subject
     * but never sent.
     */
    private var forwardNote by mutableStateOf<String?>(null)

    init {
        // prefill needs the account list first, because the signature and the user's own address
        // come from acc(); with no accounts given it runs only once the fetch delivers them.
        if (this.accounts.isEmpty()) quiet({ api.get("/api/mail/m/accounts").objects() }) {
            this.accounts = it
            prefill()
        } else prefill()
    }

    @Composable
    override fun Content() {
        // Null when no account in the list has the current id; the header then shows "…".
        val acc = acc()

        Column(Modifier.fillMaxSize()) {
            TopBar(
                when (mode) {
                    "reply" -> "Répondre"
                    "reply_all" -> "Répondre à tous"
                    "forward" -> "Transférer"
                    else -> "Nouveau message"
                },
                onBack = ::leave,
                close = true,
                actions = {
                    BarText("📎") { pick() }
                    BarText("Envoyer") { send() }
                },
            )
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(14.dp),
            ) {
                // The arrow appears only when there are two or more accounts, matching the early
                // return in chooseFrom.
                Flat(
                    "De : ${acc?.let { "${it.str("label")} <${it.str("email")}>" } ?: "…"}" +
                        if (accounts.size > 1) " ▾" else "",
                    color = C.text,
                    onClick = ::chooseFrom,
                )

                Line("À", to) { to = it }
                Line("Cc", cc) { cc = it }
                // The Bcc field stays hidden until tapped, but once shown it stays shown and send
                // always includes its contents.
                if (showBcc) Line("Cci", bcc) { bcc = it }
                else Flat("+ Cci", size = 12.sp) { showBcc = true }

                OutlinedTextField(
                    subject,
                    { subject = it },
                    Modifier.fillMaxWidth(),
                    placeholder = { Text("Objet") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    singleLine = true,
                )
                forwardNote?.let { Txt(it, color = C.muted, size = 13.sp, modifier = Modifier.padding(vertical = 4.dp)) }

                // Loops over a copy, so tapping ✕ can remove the file from the live list during
                // the loop.
                attached.toList().forEach { file ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Divides by 1000 with integer division, so 1,500 bytes shows as 1 ko and
                        // anything under 1000 bytes shows as 0 ko.
                        Txt("📎 ${file.name}  (${file.data.size / 1000} ko)", size = 14.sp, modifier = Modifier.weight(1f))
                        Flat("✕") { attached.remove(file) }
                    }
                }

                OutlinedTextField(
                    text,
                    { text = it },
                    Modifier.fillMaxWidth().padding(top = 6.dp),
                    placeholder = { Text("Message") },
                    minLines = 10,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                )
            }
        }
    }

    override val interceptsBack: Boolean = true
    /**
     * Sends the system back gesture through leave, so it gets the same discard check as the close
     * button; returning true marks the event as handled.
     */
    override fun onBack(): Boolean {
        leave(); return true
    }

    @Composable
    private fun Line(hint: String, value: String, onChange: (String) -> Unit) {
        OutlinedTextField(
            value,
            onChange,
            Modifier.fillMaxWidth(),
            placeholder = { Text(hint) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
        )
    }

    /**
     * Looks up the account by its numeric "id" field, not by its position in the list.
     */
    private fun acc() = accounts.firstOrNull { it.int("id") == account }

    /**
     * Permet de choisir le compte d'expédition. On conserve le texte déjà saisi
     * et on ne touche à la signature que si elle est restée intacte.
     */
    private fun chooseFrom() {
        if (accounts.size < 2) return
        val labels = accounts.map { "${it.str("label")} <${it.str("email")}>" }
        app.choose("Envoyer depuis", labels) { index ->
            val previous = acc()?.str("signature").orEmpty()
            account = accounts[index].int("id")
            val next = acc()?.str("signature").orEmpty()
            // Changes the body only if the old signature was non-empty and is still present;
            // replace swaps every copy. Moving from an account with no signature never adds the
            // new one.
            if (previous.isNotEmpty() && text.contains(previous)) text = text.replace(previous, next)
            // account is not observable state, so a fresh copy of the list is assigned to make the
            // header redraw with the new sender.
            accounts = accounts.toList()
        }
    }

    private fun prefill() {
        val signature = acc()?.str("signature").orEmpty()
        // Puts the signature after two blank lines and the "-- " separator line, or leaves it out
        // entirely when the account has none.
        val blank = if (signature.isNotEmpty()) "\n\n-- \n$signature" else ""

        // With no original message the body is just the signature block, and the recipients and
        // subject stay empty.
        val original = original ?: run {
            text = blank
            return
        }

        val mine = acc()?.str("email")?.lowercase().orEmpty()
        val from = original.obj("from")
        // The first Reply-To address wins over From; an empty Reply-To email counts as absent.
        val replyTo = original.objects("reply_to").firstOrNull()?.str("email")?.ifEmpty { null }
        val sender = replyTo ?: from?.str("email").orEmpty()
        val subjectOrig = original.str("subject")

        when (mode) {
            "reply", "reply_all" -> {
                to = sender
                if (mode == "reply_all") {
                    // Compares case-insensitively but removes only exact duplicates. With
                    // to=[me@x, bob@y], cc=[carol@z, bob@y] and sender ann@w, cc becomes "bob@y,
                    // carol@z".
                    cc = (original.objects("to") + original.objects("cc"))
                        .map { it.str("email") }
                        .filter { it.isNotEmpty() }
                        .filter { it.lowercase() != mine && it.lowercase() != sender.lowercase() }
                        .distinct()
                        .joinToString(", ")
                }
                // Stops the prefix from stacking up: "RE: Hi" is kept as it is, while "Hi" becomes
                // "Re: Hi".
                subject = if (subjectOrig.lowercase().startsWith("re:")) subjectOrig else "Re: $subjectOrig"
            }

            "forward" -> {
                // Keeps a subject that already starts with "Tr:" or "Fwd:" in any case, and
                // otherwise adds "Tr:".
                subject =
                    if (subjectOrig.lowercase().startsWith("tr:") || subjectOrig.lowercase().startsWith("fwd:")) subjectOrig
                    else "Tr: $subjectOrig"

                // Only counts the original attachments for the note; they are not added to
                // attached.
                val count = original.arr("attachments")?.size ?: 0
                if (count > 0) forwardNote = "📎 $count pièce(s) jointe(s) du message d'origine jointe(s)"
            }
        }

        val who = from?.let { if (it.str("name").isNotEmpty()) "${it.str("name")} <${it.str("email")}>" else it.str("email") }.orEmpty()
        // Uses the HTML part, converted to text, when the plain-text part is empty.
        val body = original.str("text").ifEmpty { platform.htmlToText(original.str("html")) }
        val quoted = original.str("date").let { T.localDateTime(it) }

        // The signature block comes before the quoted original. A reply puts "> " in front of
        // every line; a forward copies the body unchanged under a header.
        text = blank + when (mode) {
            "forward" -> "\n\n-------- Message transféré --------\nDe : $who\nDate : $quoted\nObjet : $subjectOrig\n\n$body"
            else -> "\n\nLe $quoted, $who a écrit :\n" + body.lines().joinToString("\n") { "> $it" }
        }
    }

    private fun pick() {
        scope.launch {
            // Adds the files in order and stops at the first one that would go over the limit.
            // With 15 MB attached, picking 3 MB and then 4 MB adds the first (18 MB) and rejects
            // the second (22 MB), and any files after it are skipped too.
            for (file in platform.pickFiles()) {
                val total = attached.sumOf { it.data.size } + file.data.size
                if (total > 20_000_000) {
                    app.toast("Pièces jointes trop lourdes (20 Mo au plus).")
                    break
                }
                attached += file
            }
        }
    }

    /**
     * Splits on commas or semicolons, trims each part and drops empty entries, so "a@x; b@y,,"
     * gives [a@x, b@y].
     */
    private fun list(s: String) = s.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }

    private fun send() {
        // Stops a second tap from sending again while a request is still in progress.
        if (sending) return
        // One recipient in any of the three fields is enough.
        if (list(to).isEmpty() && list(cc).isEmpty() && list(bcc).isEmpty()) {
            app.toast("Indiquez au moins un destinataire.")
            return
        }

        val payload = buildMap<String, Any?> {
            put("to", list(to)); put("cc", list(cc)); put("bcc", list(bcc))
            put("subject", subject); put("body", text)
            // The raw file bytes go into the JSON as Base64 text.
            put("attachments", attached.map { mapOf("filename" to it.name, "content_type" to it.type, "data" to Base64.encode(it.data)) })
            // Only replies and forwards name the source message by folder and uid; a new message
            // adds neither.
            when (mode) {
                "reply", "reply_all" -> {
                    put("reply_folder", folder)
                    put("reply_uid", uid)
                }
                "forward" -> {
                    put("forward_folder", folder)
                    put("forward_uid", uid)
                }
            }
        }

        sending = true
        app.toast("Envoi…", false)
        // Both the failure handler and the success handler clear sending; only success closes the
        // screen.
        call(
            { api.post("/api/mail/m/$account/send", json(payload).asObj()) },
            {
                sending = false
                app.toast(it.message ?: "Erreur")
            },
            {
                sending = false
                app.toast("Message envoyé.", false)
                close()
            },
        )
    }

    private fun leave() {
        // The body is not checked here, because prefill has usually filled it already. The screen
        // also closes without asking while a send is in progress.
        if ((to.isBlank() && subject.isBlank() && attached.isEmpty()) || sending) {
            close()
            return
        }
        // The screen closes only if the user picks Abandonner; Continuer keeps the draft open.
        app.confirm("Abandonner ce message ?", "Abandonner", cancel = "Continuer") { close() }
    }
}
