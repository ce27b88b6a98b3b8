/*
 * Drives the home screen shown after sign-in: a top bar, a body for the selected tab, and a bottom
 * navigation bar. The selected tab is Compose state, and every tab switch or refresh goes through
 * load(), which stamps lastLoad, clears listError, fetches only that tab's data and then refreshes
 * the chat and alert badge counts. Agenda and mail hand off to their own models. Chats, tasks,
 * alerts and patient search keep their lists here as nullable state, where null means still
 * loading. Construction runs the update check, push-token registration, the one-time fingerprint
 * offer, the first load and the approval check in that order, and shown() repeats the load and the
 * approval check when the screen comes back.
 */
package ch.jalverix.companion

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.jalverix.companion.res.Res
import ch.jalverix.companion.res.ic_agenda
import ch.jalverix.companion.res.ic_bell
import ch.jalverix.companion.res.ic_chat
import ch.jalverix.companion.res.ic_mail
import ch.jalverix.companion.res.ic_tasks
import kotlinx.datetime.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/** Accueil après connexion : barre d'onglets + contenu du module actif. */
class MainScreen(app: App) : Screen(app) {

    /**
     * Tabs in navigation-bar order, and the title serves as both the top-bar title and the item
     * label. A null icon keeps a tab out of the bottom bar, so PATIENTS is reached only through
     * the search icon in the top bar.
     */
    enum class Tab(val title: String, val icon: DrawableResource?) {
        AGENDA("Agenda", Res.drawable.ic_agenda),
        MAIL("Mail", Res.drawable.ic_mail),
        CHAT("Messages", Res.drawable.ic_chat),
        TASKS("Tâches", Res.drawable.ic_tasks),
        ALERTS("Alertes", Res.drawable.ic_bell),
        PATIENTS("Patients", null),
    }

    /**
     * This is Compose state, so assigning it recomposes Content and swaps the body. The screen
     * starts on AGENDA.
     */
    private var tab by mutableStateOf(Tab.AGENDA)
    /**
     * Time of the last load() in T.millis() units, which shown() uses to throttle reloads. Zero
     * means nothing has loaded yet.
     */
    private var lastLoad = 0L

    /**
     * Content and load() delegate to these models for the AGENDA and MAIL tabs. Each model
     * receives this screen at construction.
     */
    private val agenda = AgendaModel(this)
    private val mail = MailModel(this)

    // Listes simples des onglets Messages, Tâches et Alertes.
    private var chats by mutableStateOf<List<JsonObject>?>(null)
    /**
     * Null makes ListBody show Loading, and an empty list shows the tab's empty text instead.
     */
    private var tasks by mutableStateOf<List<JsonObject>?>(null)
    private var alerts by mutableStateOf<List<JsonObject>?>(null)
    /**
     * One error slot shared by the chat, task and alert loads. In ListBody a non-null value
     * overrides any list, so it stays visible on every list tab until the next load() clears it.
     */
    private var listError by mutableStateOf<String?>(null)

    // Patients : recherche en direct
    private var search by mutableStateOf("")
    /**
     * Null before any search. Otherwise it holds at most 40 entries, set by searchPatients.
     */
    private var results by mutableStateOf<List<JsonObject>?>(null)
    /**
     * Line shown above the results: the two-letter hint, "no patient", or a request error. Null
     * hides it.
     */
    private var resultsMsg by mutableStateOf<String?>(null)

    /**
     * Badge counts written by refreshBadge. A count of zero hides the badge.
     */
    private var chatUnread by mutableIntStateOf(0)
    private var alertUnread by mutableIntStateOf(0)
    /**
     * True when the notification count reports any urgent item, which turns the alerts badge to
     * the danger colour.
     */
    private var alertUrgent by mutableStateOf(false)

    init {
        checkForUpdate(app, this)
        // Notifications push : enregistre le token côté serveur, best-effort.
        if (platform.pushAvailable()) {
            platform.askNotifications()
            // A null token skips the post. The empty handler passed to quiet means a failed fetch
            // or post leaves the screen unaffected.
            quiet({ platform.pushToken()?.let { api.post("/api/companion/push/token", jo("token" to it)) } }) { }
        }
        offerFingerprint()
        // First load for the default AGENDA tab, which also fetches both badge counts.
        load()
        pendingApprovals()
    }

    // Au retour sur l'écran : recharge (au plus une fois par seconde) et vérifie les approbations en attente.
    override fun shown() {
        // If the last load ran at 10000 ms, a return at 10800 ms skips the reload and a return at
        // 11200 ms reloads. The approval check below runs on every return.
        if (T.millis() - lastLoad > 1_000) load()
        pendingApprovals()
    }

    /**
     * Propose 1 fois (au premier accueil) d'utiliser l'empreinte pour approuver les connexions PC.
     */
    private fun offerFingerprint() {
        // The "ui" preference store keeps the flag across launches.
        val ui = platform.prefs("ui")
        // No offer when the phone cannot use fingerprints, when device.id() > 0 (already enrolled
        // for an account), or once the offer has been made.
        if (!app.device.canUse() || app.device.id() > 0 || ui.bool("fingerprint_offered")) return
        ui.putBool("fingerprint_offered", true) // une seule proposition, qu'elle soit acceptée ou non
        // The trailing lambda is the action behind "Activer". "Plus tard" is passed as the decline
        // label, and declining records nothing beyond the flag set above.
        app.confirm(
            "Utiliser votre empreinte plutôt que le code à 6 chiffres ?\n\n" +
                "• Connexion à Clinora sur un ordinateur hors du cabinet : vous approuvez sur ce téléphone.\n" +
                "• Reconnexion à l'app sans mot de passe.\n" +
                "• L'app se verrouille quand vous la quittez plus de 2 minutes.\n\n" +
                "Modifiable à tout moment (icône cadenas).",
            "Activer", "Connexion par empreinte", "Plus tard",
        ) { enrollFingerprint() }
    }

    /** Enregistre l'empreinte de l'utilisateur connecté (invite l'utilisateur). */
    private fun enrollFingerprint() {
        // enroll() suspends, so it runs in the screen scope. Only a true result shows a toast; a
        // false one stays silent.
        scope.launch {
            if (app.device.enroll()) app.toast("Empreinte activée : ce téléphone approuvera vos connexions.")
        }
    }

    /**
     * Icône cadenas : gère l'identifiant d'empreinte. Ce téléphone approuve les connexions de
     * l'utilisateur. Actif → désactiver ; sinon → l'activer.
     */
    private fun fingerprintSettings() {
        // Branches are checked in order: enrolled for this user, then no usable sensor, then
        // enrolled for someone else, then a plain offer. Each branch returns after its dialog.
        val device = app.device
        if (device.isMine()) {
            // Accepting launches disableFingerprint with the device and this screen.
            app.confirm(
                "Activée : ce téléphone approuve vos connexions à Clinora, vous reconnecte sans mot de passe et verrouille l'app après 2 minutes d'absence.",
                "Désactiver", "Connexion par empreinte", "Fermer",
            ) { scope.launch { disableFingerprint(device, this@MainScreen) } }
            return
        }
        if (!device.canUse()) { // aucune empreinte enregistrée dans les réglages du téléphone, ou capteur absent
            // Information only: the null decline label and the empty action leave nothing to
            // choose.
            app.confirm(
                "Aucune empreinte enregistrée sur ce téléphone (ou capteur indisponible) : ajoutez-en une dans les paramètres du téléphone, puis revenez ici.",
                "OK", "Connexion par empreinte", null,
            ) {}
            return
        }
        // Reaching this check means isMine() was false, so id() > 0 here means another account
        // holds this phone.
        if (device.id() > 0) { // ce téléphone est déjà de confiance pour quelqu'un d'autre
            // Accepting calls forget() before enrollFingerprint, so the other account's binding is
            // dropped before the new enrollment.
            app.confirm(
                "Ce téléphone est déjà le téléphone de confiance de ${device.userName()}. L'activer pour vous le retire à ce compte.",
                "Activer pour moi", "Connexion par empreinte",
            ) { device.forget(); enrollFingerprint() }
            return
        }
        app.confirm(
            "Utiliser votre empreinte plutôt que le code à 6 chiffres : vous approuvez sur ce téléphone vos connexions à Clinora hors du cabinet, l'app vous reconnecte sans mot de passe et se verrouille après 2 minutes d'absence.",
            "Activer", "Connexion par empreinte",
        ) { enrollFingerprint() }
    }

    /** S'il y a une demande d'approbation de connexion PC en attente pour ce compte : on l'affiche
     *  (l'utilisateur approuve par empreinte). Best-effort, sans bloquer l'accueil. */
    private fun pendingApprovals() {
        // Only a phone enrolled for this user can approve, so any other phone skips the request.
        if (!app.device.isMine()) return
        // Only the first pending approval is taken. A null result, or one without an id, ends
        // silently.
        quiet({ api.get("/api/companion/approvals/pending").objects().firstOrNull() }) { a ->
            val id = a?.int("id") ?: return@quiet
            // The shown ids live on app rather than on this screen, so an approval already pushed
            // is not pushed again on later shown() calls.
            if (id in app.shownApprovals) return@quiet
            app.shownApprovals.add(id)
            // ApproveScreen receives the approval id and the "key" field from the same response.
            app.push(ApproveScreen(app, id, a.str("key")))
        }
    }

    @Composable
    override fun Content() {
        // Top bar, then a weighted body that takes all remaining height, then the navigation bar.
        Column(Modifier.fillMaxSize()) {
            TopBar(tab.title) {
                // Moves to PATIENTS, which has no bottom-bar item. load() on that tab searches
                // only when the query is not blank.
                BarIcon(Icons.Default.Search, "Patients") { tab = Tab.PATIENTS; load() } // recherche
                BarIcon(Icons.Default.Refresh, "Actualiser") { load() }
                BarIcon(Icons.Default.Lock, "Empreinte") { fingerprintSettings() }
                BarIcon(Icons.AutoMirrored.Filled.ExitToApp, "Déconnexion") { confirmSignOut() }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (tab) {
                    Tab.AGENDA -> agenda.Content()
                    Tab.MAIL -> mail.Content()
                    Tab.CHAT -> Chats()
                    Tab.TASKS -> Tasks()
                    Tab.ALERTS -> Alerts()
                    Tab.PATIENTS -> Patients()
                }
            }
            NavigationBar(containerColor = C.card) {
                Tab.entries.forEach { t ->
                    val icon = t.icon ?: return@forEach
                    // Only CHAT and ALERTS carry a count. The alerts badge switches from the brand
                    // colour to danger when alertUrgent is set.
                    val badge = when (t) { Tab.CHAT -> chatUnread; Tab.ALERTS -> alertUnread; else -> 0 }
                    // onClick calls load() even on the current tab, so tapping it again works as a
                    // refresh.
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = { tab = t; load() },
                        icon = {
                            BadgedBox(badge = {
                                if (badge > 0) Badge(
                                    containerColor = if (t == Tab.ALERTS && alertUrgent) C.danger else C.brand,
                                    contentColor = Color.White,
                                ) { Text("$badge") }
                            }) { Icon(painterResource(icon), t.title) }
                        },
                        label = { Text(t.title, fontSize = 12.sp) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = C.brand,
                            selectedTextColor = C.brand,
                            indicatorColor = C.chip,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Only the current tab is fetched. Other tabs keep their last list until they are selected
     * again.
     */
    private fun load() {
        lastLoad = T.millis()
        listError = null
        when (tab) {
            Tab.AGENDA -> agenda.load()
            Tab.MAIL -> mail.load()
            Tab.CHAT -> loadChats()
            Tab.TASKS -> loadTasks()
            Tab.ALERTS -> loadAlerts()
            Tab.PATIENTS -> if (search.isNotBlank()) searchPatients()
        }
        // Badges are refreshed on every load, whatever the tab.
        refreshBadge()
    }

    private fun confirmSignOut() {
        // The sign-out request is built and invoked inside a coroutine, only after the dialog is
        // accepted.
        app.confirm("Se déconnecter de Clinora ?", "Déconnexion") { scope.launch { ConfirmSignOut(this@MainScreen)() } }
    }

    // --------------------------------------------------------------------------------- chats

    private fun loadChats() = call(
        { api.get("/api/chat/conversations").objects() },
        { listError = it.message ?: "Serveur injoignable" },
    ) { chats = it }

    @Composable
    private fun Chats() {
        // The header sits outside the error, loading and empty branches, so "new conversation" is
        // always offered.
        ListBody(chats, "Aucune conversation.", header = {
            Column {
                Flat("+ Nouvelle conversation", onClick = ::newChat)
                Txt("🔒 Messages chiffrés sur le serveur de la consultation.", 12.sp, color = C.muted,
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 6.dp))
            }
        }) { c ->
            val id = c.int("id"); val unread = c.int("unread"); val title = c.str("title")
            val tint = if (unread > 0) C.brand else null
            CardBox(accent = tint, onClick = { openChat(id, title) }) {
                // An unread count of 3 on "Équipe" renders "Équipe  (3)" in bold. Group
                // conversations get the people prefix.
                Txt((if (c.bool("is_group")) "👥 " else "") + title + (if (unread > 0) "  ($unread)" else ""),
                    16.sp, bold = unread > 0)
                // The preview line appears only when a last message exists, prefixed by its
                // sender.
                if (c.str("last_message").isNotEmpty())
                    Txt("${c.str("last_sender")} : ${c.str("last_message")}", 13.sp, color = C.muted, maxLines = 2)
            }
        }
    }

    /**
     * An empty colleague list ends without showing a chooser.
     */
    private fun newChat() = call({ api.get("/api/chat/colleagues").objects() }) { people ->
        if (people.isEmpty()) return@call
        // The picked index addresses the same people list twice: once to create the conversation
        // and once for the chat title.
        app.choose("Écrire à…", people.map { it.str("full_name") }, cancel = "Annuler", onPick = { index ->
            call({ createConversation(this, people, index) }) { conv -> openChat(conv.int("id"), people[index].str("full_name")) }
        })
    }

    private fun openChat(id: Int, title: String) { app.push(ChatScreen(app, id, title)) }

    // ---------------------------------------------------------------------------------- tâches

    private fun loadTasks() = call(
        {
            // Mes tâches en cours (hors terminées).
            api.get("/api/tasks?assigned_to=${session.userId}").objects()
                .filter { it.str("status") != "done" }
        },
        { listError = it.message ?: "Serveur injoignable" },
    ) { tasks = it }

    @Composable
    private fun Tasks() {
        // Only tasks assigned to the session user whose status is not "done" reach this list.
        ListBody(tasks, "Aucune tâche en cours.") { t ->
            val due = t.str("due_date")
            // take(10) keeps the leading date part of a timestamp before parsing. A task due today
            // is not overdue because the comparison is strict, and an unparsable date counts as
            // not overdue.
            val overdue = due.isNotEmpty() && runCatching { LocalDate.parse(due.take(10)) < T.today() }.getOrDefault(false)
            // Remembered per row so the button stays disabled while the request runs. Only a
            // failure re-enables it; success reloads the list, which drops the finished task.
            val working = remember { mutableStateOf(false) }
            CardBox(accent = if (overdue) C.danger else null) {
                Txt(t.str("title"), 16.sp, bold = true)
                // Present parts are joined with " · ". A high-priority task with a due date and no
                // patient shows "Échéance … · prioritaire".
                val meta = listOfNotNull(
                    if (due.isNotEmpty()) "Échéance ${T.date(due)}" else null,
                    t.str("patient_label").ifEmpty { null },
                    if (t.str("priority") == "high") "prioritaire" else null,
                ).joinToString(" · ")
                if (meta.isNotEmpty()) Txt(meta, 13.sp, color = if (overdue) C.danger else C.muted)
                if (t.str("description").isNotEmpty()) Txt(t.str("description"), 14.sp)
                Row {
                    Flat("✓ Terminée", enabled = !working.value, onClick = {
                        working.value = true
                        call({ MarkTaskDoneRequest(this@MainScreen, t)() }, { working.value = false; app.toast(it.message ?: "Erreur") }) {
                            loadTasks()
                        }
                    })
                    val patientId = t.int("patient_id")
                    // The patient-file button appears only for a positive patient_id.
                    if (patientId > 0) Flat("Dossier", onClick = { openPatient(patientId) })
                }
            }
        }
    }

    // --------------------------------------------------------------------------------- patients

    /** Recherche de patients en direct : la liste se met à jour à la frappe, avec un court délai
     *  pour ne pas interroger le serveur à chaque touche. */
    @Composable
    private fun Patients() {
        val focus = remember { FocusRequester() }
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    modifier = Modifier.fillMaxWidth()
                        .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 0.dp)
                        .focusRequester(focus),
                    placeholder = { Text("Tapez un nom…") },
                    singleLine = true,
                )
            }
            // The message row sits above any results, so a stale result list can show under an
            // error.
            resultsMsg?.let { msg -> item { Empty(msg) } }
            val list = results.orEmpty()
            // Each row receives the whole list and its index rather than the single object.
            items(list.size) { i -> PatientListItem(this@MainScreen, list, i) }
        }
        // Focus auto à l'ouverture de l'onglet si la recherche est vide ; à chaque frappe, on relance
        // la recherche après un court délai (les réponses périmées sont ignorées par searchPatients).
        LaunchedEffect(Unit) { if (search.isBlank()) runCatching { focus.requestFocus() } }
        // Keyed on search, this effect restarts on every change and cancels the pending delay.
        // Typing "du" then "dup" within 300 ms sends one request for "dup". It also runs once when
        // the tab first composes.
        LaunchedEffect(search) { delay(300); searchPatients() }
    }

    private fun searchPatients() {
        val q = search.trim()
        // An empty query clears results with no message. A one-letter query shows the hint and
        // sends no request.
        if (q.isEmpty()) { results = emptyList(); resultsMsg = null; return }
        if (q.length < 2) { results = emptyList(); resultsMsg = "Tapez au moins deux lettres."; return }
        call({ api.get("/api/patients?q=${Api.enc(q)}").objects() },
            { resultsMsg = it.message ?: "Serveur injoignable" },
        ) { list ->
            if (q != search.trim()) return@call // requête périmée (l'utilisateur a continué à taper)
            // Display is capped at 40 rows, but the "no patient" message is decided from the full
            // response.
            results = list.take(40)
            resultsMsg = if (list.isEmpty()) "Aucun patient." else null
        }
    }

    /**
     * Pushes the patient file for the given id. The task and alert rows both use it.
     */
    fun openPatient(id: Int) { app.push(PatientScreen(app, id)) }

    // --------------------------------------------------------------------------------- alertes

    private fun loadAlerts() = call(
        { api.get("/api/notifications?limit=50").objects() },
        { listError = it.message ?: "Serveur injoignable" },
    ) { alerts = it }

    @Composable
    private fun Alerts() {
        // The mark-all button shows only when the loaded list holds an alert with a null read_at.
        // After the call it reloads the list and the badges.
        ListBody(alerts, "Aucune notification.", header = {
            // "Tout marquer comme lu" si une alerte est non lue (depuis la liste chargée).
            if (alerts.orEmpty().any { it.isNull("read_at") })
                Flat("Tout marquer comme lu", onClick = {
                    call({ MarkAllNotificationsRead(this)() }) { loadAlerts(); refreshBadge() }
                })
        }) { n ->
            val unread = n.isNull("read_at")
            // The red accent marks only alerts that are both urgent and unread. An already-read
            // alert without a patient just reloads the list when tapped.
            val tint = if (n.bool("urgent") && unread) C.danger else null
            // Marking as read runs in the background and does not delay navigation. Alerts without
            // a patient reload the list instead, after the read call, so the read state is refreshed.
            CardBox(accent = tint, onClick = {
                val patientId = n.int("patient_id")
                if (unread) call({ MarkNotificationRead(this, n)() }) { refreshBadge(); if (patientId <= 0) loadAlerts() }
                if (patientId > 0) openPatient(patientId) else if (!unread) loadAlerts()
            }) {
                // Unread alerts get bold text in the main colour, and read ones are muted.
                Txt(n.str("title"), 15.sp, bold = unread, color = if (unread) C.text else C.muted)
                if (n.str("body").isNotEmpty()) Txt(n.str("body"), 13.sp, color = C.muted)
                val meta = listOfNotNull(
                    T.localDateTime(n.str("created_at")),
                    n.str("sender_name").ifEmpty { null },
                ).joinToString(" · ")
                // Only the timestamp and sender parts that are present are joined.
                Txt(meta, 12.sp, color = C.muted)
            }
        }
    }

    /**
     * The two requests are independent, so if one fails, that badge keeps its previous value.
     */
    private fun refreshBadge() {
        quiet({ api.get("/api/chat/unread").asObj() }) { chatUnread = it.int("unread") }
        quiet({ api.get("/api/notifications/count").asObj() }) {
            alertUnread = it.int("unread"); alertUrgent = it.int("urgent") > 0
        }
    }

    // ------------------------------------------------------------------------------ composants

    @Composable
    private fun ListBody(
        list: List<JsonObject>?,
        empty: String,
        header: @Composable () -> Unit = {},
        row: @Composable (JsonObject) -> Unit,
    ) {
        // Layout: the header first, then exactly one of error, loading, empty text or rows, then a
        // trailing spacer. Rows are keyed by their "id" field.
        LazyColumn(Modifier.fillMaxSize()) {
            item { header() }
            when {
                // The error wins even when a list from an earlier load is present.
                listError != null -> item { Empty(listError!!) }
                list == null -> item { Loading() }
                list.isEmpty() -> item { Empty(empty) }
                else -> items(list, key = { it.int("id") }) { row(it) }
            }
            // The padding of 40 dp on every side leaves blank space under the last row.
            item { Spacer(Modifier.padding(40.dp)) }
        }
    }
}
