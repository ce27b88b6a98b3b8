/*
 * Shows one chat conversation as a scrolling list of message bubbles, with a text box for sending.
 * Every load goes through fetch, which asks the server only for rows after lastId; add then
 * appends those rows and moves lastId forward. The first load, the five-second poll and the
 * refresh after a send all feed this same list. The messages list, loaded, input and sending are
 * Compose state, so any change to them redraws Content.
 */
package ch.jalverix.companion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

class ChatScreen(app: App, private val id: Int, private val title: String) : Screen(app) {

    private val messages = mutableStateListOf<JsonObject>()
    /**
     * Highest message id appended so far; 0 means nothing has been loaded yet, so fetch leaves out
     * the after parameter.
     */
    private var lastId = 0
    /**
     * Turns true on the first response that reaches add, even an empty one, so the empty hint
     * shows only once the server has answered and not while loading.
     */
    private var loaded by mutableStateOf(false)
    private var input by mutableStateOf("")
    private var sending by mutableStateOf(false)

    init {
        fetch()
    }

    // Loads the messages newer than the last one already shown
    private fun fetch() {
        quiet({
            // Example: with lastId 42 the path ends in ?after=42; with lastId 0 no query string is
            // added and the request has no after filter.
            api.get("/api/chat/conversations/$id/messages${if (lastId > 0) "?after=$lastId" else ""}").objects()
        }) { add(it) }
    }

    private fun add(rows: List<JsonObject>) {
        loaded = true
        // Rows at or below lastId are dropped, so a poll and a post-send refresh that return the
        // same rows add nothing twice, which also keeps the list keys unique. lastId takes each
        // kept row's id in turn, so it stays the highest only if rows arrive in ascending id
        // order.
        rows.filter { it.int("id") > lastId }.forEach {
            messages.add(it)
            lastId = it.int("id")
        }
    }

    @Composable
    override fun Content() {
        val listState = rememberLazyListState()
        Column(Modifier.fillMaxSize()) {
            TopBar(title, { close() })

            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().padding(vertical = 8.dp),
                listState
            ) {
                if (loaded && messages.isEmpty()) {
                    item { Empty("Démarrez la conversation.") }
                }
                items(
                    messages.size,
                    key = { messages[it].int("id") },
                    contentType = { null }
                ) { i ->
                    val m = messages[i]
                    // Own messages sit on the right in the brand colour with the wide margin on
                    // the left; others sit on the left and show the sender's name.
                    val mine = m.int("sender_id") == session.userId
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        CardBox(
                            if (mine) C.brand else null,
                            modifier = Modifier.padding(
                                start = if (mine) 48.dp else 8.dp, end = if (mine) 8.dp else 48.dp,
                                top = 6.dp, bottom = 6.dp
                            )
                        ) {
                            if (!mine) Txt(m.str("sender"), 12.sp, true, C.muted)
                            val pid = m.int("patient_id")
                            Txt(
                                m.str("body"), 15.sp
                            )
                            // A positive patient_id marks a message linked to a patient, and
                            // tapping the chip opens that patient's screen.
                            if (pid > 0) Chip(
                                "📁 ${m.str("patient")}",
                                size = 14.sp
                            ) { app.push(PatientScreen(app, pid)) }
                            Txt(
                                T.localDateTime(m.str("created_at")), 11.sp,
                                color = C.muted, modifier = Modifier.fillMaxWidth(),
                                align = TextAlign.End
                            )
                        }
                    }
                }
            }
            // Message input bar
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    input, { input = it }, Modifier.weight(1f),
                    placeholder = { Text("Message") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    maxLines = 5
                )
                Spacer(Modifier.width(8.dp))
                // Disabled while a send is in flight, so the same text cannot be posted twice
                // before the first call returns.
                Button(onClick = { send() }, enabled = !sending) { Ico(Ic.Send) }
            }
        }

        // scroll to bottom whenever the list grows
        LaunchedEffect(messages.size) {
            // With 10 messages this scrolls to index 9; the guard avoids asking for index -1 on an
            // empty list.
            if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
        }

        // Poll for new messages every 5 seconds while the app is in the foreground
        if (app.foreground) LaunchedEffect(Unit) {
            while (true) {
                delay(5000)
                fetch()
            }
        }
    }

    private fun send() {
        val text = input.trim()
        // Whitespace-only input sends nothing and leaves sending false.
        if (text.isEmpty()) return
        sending = true
        call({ api.post("/api/chat/conversations/$id/messages", jo("body" to text)).asObj() },
            { sending = false; app.toast(it.message ?: "Envoi impossible") }) {
            sending = false
            input = ""
            // Fetches what is new, the posted message with it, without waiting for the next poll.
            fetch()
        }
    }
}
