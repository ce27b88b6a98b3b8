// Stand-in for the medical practice's backend server (not the real one), used by the app's tests and for manual runs.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.Normalizer
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

// ---- model ----

internal class User(val id: Int, val name: String, val email: String, val password: String, val codeStep: Boolean = false)
internal class AType(val id: Int, val label: String, val key: String, val color: String)
internal class Patient(
    val id: Int, val first: String, val last: String, val birth: String, val accessible: Boolean = true, val reminders: Boolean = false,
    val avs: String? = null, val referents: Map<String, String> = emptyMap(),
    val phones: List<JsonObject> = emptyList(), val diagnoses: List<JsonObject> = emptyList(),
    val monitoring: JsonObject = obj("alerts" to emptyList<Any>(), "checks" to emptyList<Any>()), val reports: List<JsonObject> = emptyList(),
) { val fullName get() = "$first $last" }
internal data class Appt(
    val id: Int, var practitionerId: Int, var typeId: Int, var patientId: Int?, var title: String, var start: Instant, var end: Instant,
    var status: String = "planned", var isVideo: Boolean = false, var reminders: Boolean = false, var location: String = "",
    var notes: String = "", var bookedOnline: Boolean = false, var group: String? = null, val invitees: MutableList<Invitee> = mutableListOf(),
)
internal class Invitee(val userId: Int?, val email: String, var answer: String?, val sendError: String? = null)
internal class Task(
    val id: Int, val assignedTo: Int, val title: String, var status: String, val due: LocalDate?, val priority: String,
    val description: String = "", val patientId: Int? = null, val patientLabel: String = "",
)
internal class Notif(
    val id: Int, val userId: Int, val title: String, val body: String, val created: Instant, val sender: String,
    var readAt: Instant?, val urgent: Boolean, val patientId: Int?,
)
internal class Conv(val id: Int, val members: List<Int>, val isGroup: Boolean, val title: String?, val created: Instant) {
    val lastRead = mutableMapOf<Int, Int>()
}
internal class ChatMsg(val id: Int, val convId: Int, val senderId: Int, val body: String, val patientId: Int?, val created: Instant)
internal data class Addr(val name: String, val email: String)
internal class Att(val filename: String, val contentType: String, val data: ByteArray)
internal data class Mail(
    val uid: Int = 0, var seen: Boolean, var flagged: Boolean = false, val from: Addr, val to: List<Addr>, val cc: List<Addr> = emptyList(),
    val replyTo: List<Addr> = emptyList(), val date: Instant, val subject: String, val text: String = "", val html: String = "",
    val attachments: List<Att> = emptyList(), val patient: Pair<Int, String>? = null,
)
internal class Folder(val name: String, val display: String, val special: String?) {
    val msgs = mutableListOf<Mail>()
    private var nextUid = 1
    fun add(m: Mail) { msgs += m.copy(uid = nextUid++) }
}
internal class MailAccount(val id: Int, val userId: Int, val label: String, val email: String, val signature: String) {
    val folders = listOf(Folder("INBOX", "INBOX", "inbox"), Folder("Sent", "Envoyés", "sent"), Folder("Trash", "Corbeille", "trash"), Folder("Archives", "Archives", null))
}
internal class Device(val id: Int, val userId: Int, val name: String, val publicKey: String)
internal class Approval(val id: Int, val userId: Int, val key: String, val client: String, val ip: String, val created: Instant, var status: String = "pending")
internal class Ticket(val userId: Int, val code: String, val created: Long)
internal class WorkSession(val userId: Int, val start: Instant, var end: Instant?)

// ---- JSON and time helpers ----

internal fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Instant -> JsonPrimitive(fmt(v))
    is LocalDate -> JsonPrimitive(v.toString())
    is Addr -> obj("name" to v.name, "email" to v.email)
    is Iterable<*> -> JsonArray(v.map(::js))
    else -> error("not JSON: $v")
}
internal fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) -> k to js(v) })
private fun JsonObject.with(vararg pairs: Pair<String, Any?>) = JsonObject(this + obj(*pairs))
private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
private fun JsonObject.i(k: String) = s(k)?.toIntOrNull()
private fun JsonObject.b(k: String) = s(k)?.toBooleanStrictOrNull()
private fun JsonObject.list(k: String) = (this[k] as? JsonArray).orEmpty()
private fun JsonObject.ints(k: String) = list(k).mapNotNull { (it as? JsonPrimitive)?.content?.toIntOrNull() }

private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")
internal fun fmt(t: Instant): String = t.atZone(ZoneId.systemDefault()).format(TIME)
internal fun at(day: LocalDate, h: Int, m: Int = 0): Instant = day.atTime(h, m).atZone(ZoneId.systemDefault()).toInstant()
private fun plusDays(t: Instant, days: Long): Instant = t.atZone(ZoneId.systemDefault()).plusDays(days).toInstant()
private fun localDate(t: Instant): LocalDate = t.atZone(ZoneId.systemDefault()).toLocalDate()
private fun parseTime(raw: String): Instant {
    val s = raw.trim().replace(' ', '+') // a "+" the client forgot to encode arrives as a space
    return runCatching { OffsetDateTime.parse(s).toInstant() }
        .recoverCatching { LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant() }
        .recoverCatching { Instant.parse(s) }
        .getOrElse { fail(400, "Date invalide : $raw") }
}
private fun norm(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()
private fun b64(s: String): ByteArray = Base64.getMimeDecoder().decode(s)
private fun parseForm(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    val kv = it.split('=', limit = 2) + ""
    URLDecoder.decode(kv[0], Charsets.UTF_8) to URLDecoder.decode(kv[1], Charsets.UTF_8)
}

private class HttpError(val status: Int, val detail: String) : RuntimeException(detail)
private fun fail(status: Int, detail: String): Nothing = throw HttpError(status, detail)
private class Reply(val status: Int, val type: String, val bytes: ByteArray)
private const val JSON_TYPE = "application/json; charset=utf-8"
private fun jsonReply(status: Int, body: JsonElement) = Reply(status, JSON_TYPE, body.toString().toByteArray())
private val OK = obj("ok" to true)
private val WRITE_ACCESS = setOf("owner", "admin", "write", "full_control")
private val REFERENTS = listOf("psychiatre", "psychologue", "dieteticien").flatMap { listOf("referent_${it}_name", "referent_${it}_site_name") }

class ClinicServer(private val requestedPort: Int = 0) {
    private val lock = Any()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var boundPort = requestedPort

    /** Actual port once started (the requested one before). */
    val port: Int get() = boundPort
    val url: String get() = "http://127.0.0.1:$port"

    /** Version offered by /api/companion/app/version and packaged by /app/package. */
    @Volatile var latestVersion = "1.0.0"
    /** Age at which a code-step ticket expires; set 0 to expire every ticket. */
    @Volatile var ticketMaxAgeMillis = 5 * 60_000L
    /** Calls on this path are answered half a second late, as over a slow network. */
    @Volatile var slowPath: String? = null

    internal val users = mutableListOf<User>()
    internal val shares = mutableMapOf<Pair<Int, Int>, String>() // (viewer, owner) -> access
    internal val types = mutableListOf<AType>()
    internal val durations = mutableMapOf<Int, Map<Int, Int>>()
    internal val patients = mutableListOf<Patient>()
    internal val appts = mutableListOf<Appt>()
    internal val tasks = mutableListOf<Task>()
    internal val notifs = mutableListOf<Notif>()
    internal val convs = mutableListOf<Conv>()
    internal val chat = mutableListOf<ChatMsg>()
    internal val mailAccounts = mutableListOf<MailAccount>()
    internal val sessions = mutableListOf<WorkSession>()
    private val filings = mutableListOf<JsonObject>()
    private val deviceList = mutableListOf<Device>()
    private val approvals = mutableListOf<Approval>()
    private val challenges = mutableMapOf<Int, String>()
    private val tickets = mutableMapOf<String, Ticket>()
    private val tokens = mutableMapOf<String, Int>()
    private val push = mutableMapOf<Int, MutableSet<String>>()
    private val counters = mutableMapOf<String, Int>()

    internal fun nextId(kind: String): Int = counters.merge(kind, 1) { a, b -> a + b }!!

    init { seed() }

    fun start(): ClinicServer = apply {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0)
        val p = Executors.newFixedThreadPool(4) { r -> Thread(r, "clinic-server").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { handle(it) }
        s.start()
        server = s; pool = p; boundPort = s.address.port
    }

    fun stop() {
        server?.stop(0); pool?.shutdownNow()
        server = null; pool = null
    }

    // ---- test hooks ----

    fun codeFor(ticket: String): String? = synchronized(lock) { tickets[ticket]?.code }
    fun revokeTokens() = synchronized(lock) { tokens.clear() }
    fun newApproval(userId: Int, client: String = "Firefox sur Windows", ip: String = "203.0.113.7"): Pair<Int, String> = synchronized(lock) {
        val a = Approval(nextId("approval"), user(userId).id, randomHex(16), client, ip, Instant.now())
        approvals += a
        a.id to a.key
    }
    fun approvalStatus(id: Int): String = synchronized(lock) { state(approvals.first { it.id == id }) }
    fun postChat(conversationId: Int, senderId: Int, body: String) = synchronized(lock) {
        addChat(convs.first { it.id == conversationId }, senderId, body, null)
        Unit
    }
    val pushTokens: Map<Int, Set<String>> get() = synchronized(lock) { push.mapValues { it.value.toSet() } }
    fun devices(): List<JsonObject> = synchronized(lock) {
        deviceList.map { obj("id" to it.id, "user_id" to it.userId, "name" to it.name, "public_key" to it.publicKey) }
    }
    fun appointment(id: Int): JsonObject? = synchronized(lock) { appts.find { it.id == id }?.let { apptJson(it, null) } }
    fun appointments(): List<JsonObject> = synchronized(lock) { appts.map { apptJson(it, null) } }
    fun task(id: Int): JsonObject? = synchronized(lock) { tasks.find { it.id == id }?.let(::taskJson) }
    fun mail(account: Int, folder: String): List<JsonObject> = synchronized(lock) {
        mailAccounts.first { it.id == account }.folder(folder).msgs.map(::mailJson)
    }
    fun filed(): List<JsonObject> = synchronized(lock) { filings.toList() }
    fun unreadNotifications(userId: Int): Int = synchronized(lock) { notifs.count { it.userId == userId && it.readAt == null } }
    fun timeOpen(userId: Int): Boolean = synchronized(lock) { sessions.any { it.userId == userId && it.end == null } }

    // ---- HTTP plumbing ----

    private class Route(val method: String, val regex: Regex, val auth: Boolean, val fn: Call.() -> Any?)
    private inner class Call(val groups: List<String>, val query: Map<String, String>, val body: JsonObject, val user: User?) {
        val me: User get() = user ?: fail(401, "Non authentifié.")
        fun id(group: Int = 1) = groups[group].toInt()
        fun q(k: String) = query[k]?.takeIf { it.isNotBlank() }
        fun qInt(k: String) = q(k)?.toIntOrNull()
    }
    private fun r(method: String, path: String, auth: Boolean = true, fn: Call.() -> Any?) = Route(method, Regex(path), auth, fn)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val raw = ex.requestBody.readBytes()
            if (ex.requestURI.path == slowPath) Thread.sleep(500)
            val result = synchronized(lock) { dispatch(ex, raw) }
            result as? Reply ?: jsonReply(200, js(result))
        } catch (e: IOException) { // the client went away
            ex.close()
            return
        } catch (e: HttpError) {
            jsonReply(e.status, obj("detail" to e.detail))
        } catch (e: IllegalArgumentException) {
            jsonReply(400, obj("detail" to "Requête invalide."))
        } catch (e: Exception) {
            e.printStackTrace()
            jsonReply(500, obj("detail" to "Erreur interne du serveur de test."))
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        ex.responseBody.use { it.write(reply.bytes) }
    }

    private fun dispatch(ex: HttpExchange, raw: ByteArray): Any? {
        val path = ex.requestURI.path
        val route = routes.firstOrNull { it.method == ex.requestMethod && it.regex.matches(path) } ?: fail(404, "Introuvable.")
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val user = token?.let { tokens[it] }?.let(::user)
        if (route.auth && user == null) fail(401, "Non authentifié.")
        val text = raw.toString(Charsets.UTF_8)
        val body = when {
            text.isBlank() -> JsonObject(emptyMap())
            ex.requestHeaders.getFirst("Content-Type").orEmpty().contains("x-www-form-urlencoded") ->
                JsonObject(parseForm(text).mapValues { JsonPrimitive(it.value) })
            else -> Json.parseToJsonElement(text).jsonObject
        }
        val groups = route.regex.matchEntire(path)!!.groupValues
        return Call(groups, parseForm(ex.requestURI.rawQuery), body, user).(route.fn)()
    }

    private fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun verify(publicKey: String, text: String, signature: String?): Boolean = runCatching {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(b64(publicKey)))
        Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(text.toByteArray()); verify(b64(signature!!)) }
    }.getOrDefault(false)

    // ---- lookups and JSON views ----

    private fun user(id: Int) = users.find { it.id == id } ?: fail(400, "Utilisateur inconnu.")
    private fun userJson(u: User) = obj("id" to u.id, "full_name" to u.name, "email" to u.email)
    private fun patient(id: Int) = patients.find { it.id == id } ?: fail(404, "Patient introuvable.")
    private fun openPatient(id: Int) = patient(id).also { if (!it.accessible) fail(403, "Dossier d'une autre structure.") }
    private fun patientJson(p: Patient) =
        obj("id" to p.id, "first_name" to p.first, "last_name" to p.last, "birth_date" to p.birth, "accessible" to p.accessible)
    private fun appt(id: Int) = appts.find { it.id == id } ?: fail(404, "Rendez-vous introuvable.")
    private fun type(id: Int) = types.find { it.id == id } ?: fail(400, "Type de rendez-vous inconnu.")
    private fun device(id: Int) = deviceList.find { it.id == id } ?: fail(404, "Appareil inconnu.")
    private fun access(viewer: Int, owner: Int) = if (viewer == owner) "owner" else shares[viewer to owner] ?: "read"
    private fun requireWrite(me: User, practitionerId: Int) {
        if (access(me.id, practitionerId) !in WRITE_ACCESS) fail(403, "Agenda en lecture seule.")
    }

    private fun session(u: User): JsonObject {
        val token = randomHex(24)
        tokens[token] = u.id
        return obj("access_token" to token, "token_type" to "bearer", "user" to userJson(u))
    }

    private fun state(a: Approval) =
        if (a.status == "pending" && Duration.between(a.created, Instant.now()) > Duration.ofMinutes(5)) "expired" else a.status
    private fun approval(id: Int, key: String?) = approvals.find { it.id == id && it.key == key } ?: fail(404, "Demande inconnue.")
    private fun approvalJson(a: Approval) = obj(
        "id" to a.id, "status" to state(a), "user_name" to user(a.userId).name, "client" to a.client, "ip" to a.ip, "created_at" to a.created,
    )
    private fun decide(a: Approval, status: String): JsonObject {
        if (state(a) != "pending") fail(409, "Demande déjà traitée.")
        a.status = status
        return approvalJson(a)
    }

    private fun apk(version: String): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("version.txt"))
            z.write("Stand-in package of the app, version $version\n".toByteArray())
            z.closeEntry()
        }
    }.toByteArray()

    private fun conv(id: Int, me: User): Conv {
        val c = convs.find { it.id == id } ?: fail(404, "Conversation introuvable.")
        if (me.id !in c.members) fail(403, "Conversation non accessible.")
        return c
    }
    private fun unread(c: Conv, uid: Int) = chat.count { it.convId == c.id && it.senderId != uid && it.id > (c.lastRead[uid] ?: 0) }
    private fun lastMessage(c: Conv) = chat.lastOrNull { it.convId == c.id }
    private fun convTitle(c: Conv, uid: Int) = if (c.isGroup) c.title else user(c.members.first { it != uid }).name
    internal fun addChat(c: Conv, senderId: Int, body: String, patientId: Int?, at: Instant = Instant.now()): ChatMsg {
        val m = ChatMsg(nextId("chat"), c.id, senderId, body, patientId, at)
        chat += m
        c.lastRead[senderId] = m.id
        return m
    }
    private fun chatJson(m: ChatMsg) = obj(
        "id" to m.id, "sender_id" to m.senderId, "sender" to user(m.senderId).name, "body" to m.body,
        "patient_id" to m.patientId, "patient" to m.patientId?.let { patient(it).fullName }, "created_at" to m.created,
    )

    private fun taskJson(t: Task) = obj(
        "id" to t.id, "title" to t.title, "status" to t.status, "due_date" to t.due, "priority" to t.priority, "description" to t.description,
        "patient_id" to t.patientId, "patient_label" to t.patientLabel, "assigned_to" to t.assignedTo,
    )
    private fun notifJson(n: Notif) = obj(
        "id" to n.id, "title" to n.title, "body" to n.body, "created_at" to n.created, "sender_name" to n.sender,
        "read_at" to n.readAt, "urgent" to n.urgent, "patient_id" to n.patientId,
    )

    private fun apptJson(a: Appt, viewer: Int?): JsonObject {
        val p = a.patientId?.let { id -> patients.find { it.id == id } }
        val answer = a.invitees.find { it.userId != null && it.userId == viewer }?.answer
        return obj(
            "id" to a.id, "practitioner_id" to a.practitionerId, "appointment_type_id" to a.typeId, "patient_id" to a.patientId,
            "patient_first_name" to (p?.first ?: ""), "patient_last_name" to (p?.last ?: ""), "title" to a.title,
            "start_time" to a.start, "end_time" to a.end, "status" to a.status, "is_video" to a.isVideo, "reminders" to a.reminders,
            "location" to a.location, "notes" to a.notes, "booked_online" to a.bookedOnline, "recurrence_group_id" to a.group,
            "invitation" to answer?.takeIf { it != "refused" },
        )
    }
    /** Copies the editable fields present in [b] (start/end are handled by the callers). */
    private fun Appt.update(b: JsonObject) {
        b.i("practitioner_id")?.let { practitionerId = it }
        b.i("appointment_type_id")?.let { typeId = it }
        if ("patient_id" in b) patientId = b.i("patient_id")
        b.s("title")?.let { title = it }
        b.b("is_video")?.let { isVideo = it }
        b.b("reminders")?.let { reminders = it }
        b.s("location")?.let { location = it }
        b.s("notes")?.let { notes = it }
    }
    private fun validate(me: User, a: Appt) {
        requireWrite(me, a.practitionerId)
        if (!a.end.isAfter(a.start)) fail(400, "La fin doit être après le début.")
        if (type(a.typeId).key !in setOf("administratif", "absence") && a.patientId == null) fail(400, "Patient requis.")
        a.patientId?.let(::patient)
    }
    private fun scope(a: Appt, scope: String?): List<Appt> = when {
        a.group == null || scope == null || scope == "single" -> listOf(a)
        scope == "series_from" -> appts.filter { it.group == a.group && !it.start.isBefore(a.start) }
        scope == "series" -> appts.filter { it.group == a.group }
        else -> fail(400, "Portée inconnue.")
    }
    private fun inviteeJson(i: Invitee) =
        obj("user_id" to i.userId, "name" to (i.userId?.let { user(it).name } ?: ""), "email" to i.email, "send_error" to i.sendError)

    private fun timeJson(uid: Int): JsonObject {
        val now = Instant.now()
        val today = LocalDate.now()
        val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val mine = sessions.filter { it.userId == uid }
        fun minutes(from: LocalDate, days: Long) = mine.filter { localDate(it.start) >= from && localDate(it.start) < from.plusDays(days) }
            .sumOf { Duration.between(it.start, it.end ?: now).toMinutes() }
        val open = mine.find { it.end == null }
        return obj("enabled" to true, "open" to open?.let { obj("start_at" to it.start) }, "today" to minutes(today, 1), "week" to minutes(monday, 7))
    }

    private fun account(me: User, id: Int?) = mailAccounts.find { it.id == id && it.userId == me.id } ?: fail(404, "Compte introuvable.")
    private fun MailAccount.folder(name: String?) = folders.find { it.name == name } ?: fail(404, "Dossier introuvable.")
    private fun Folder.msg(uid: Int?) = msgs.find { it.uid == uid } ?: fail(404, "Message introuvable.")
    private fun Call.message() = account(me, id()).folder(q("folder")).msg(qInt("uid"))
    private fun Mail.matches(needle: String) =
        (listOf(subject, from.name, from.email, text) + to.flatMap { listOf(it.name, it.email) }).any { it.lowercase().contains(needle) }
    private fun patientRef(p: Pair<Int, String>?) = p?.let { obj("id" to it.first, "name" to it.second) }
    private fun mailJson(m: Mail) = obj(
        "uid" to m.uid, "seen" to m.seen, "flagged" to m.flagged, "subject" to m.subject, "from" to m.from, "to" to m.to, "cc" to m.cc,
        "reply_to" to m.replyTo, "date" to m.date, "text" to m.text, "html" to m.html, "patient" to patientRef(m.patient),
        "attachments" to m.attachments.mapIndexed { i, a ->
            obj("filename" to a.filename, "size" to a.data.size, "index" to i, "content_type" to a.contentType)
        },
    )

    // ---- routes ----

    private val routes: List<Route> = authRoutes() + companionRoutes() + chatRoutes() + practiceRoutes() + agendaRoutes() + mailRoutes()

    private fun authRoutes() = listOf(
        r("GET", "/api/health", auth = false) { obj("status" to "ok") },
        r("POST", "/api/auth/login", auth = false) {
            val u = users.find { it.email.equals(body.s("username")?.trim(), ignoreCase = true) && it.password == body.s("password") }
                ?: fail(401, "E-mail ou mot de passe incorrect.")
            if (!u.codeStep) return@r session(u)
            val ticket = randomHex(16)
            val code = "%06d".format(random.nextInt(1_000_000))
            tickets[ticket] = Ticket(u.id, code, System.currentTimeMillis())
            println("[ClinicServer] login code for ${u.email}: $code")
            obj("totp_required" to true, "ticket" to ticket)
        },
        r("POST", "/api/auth/login/totp", auth = false) {
            val ticket = body.s("ticket").orEmpty()
            val t = tickets[ticket] ?: fail(401, "Connexion expirée.")
            if (System.currentTimeMillis() - t.created >= ticketMaxAgeMillis) {
                tickets.remove(ticket)
                fail(401, "Délai dépassé : recommencez la connexion.")
            }
            if (body.s("code")?.trim() != t.code) fail(401, "Code incorrect.")
            tickets.remove(ticket)
            session(user(t.userId))
        },
        r("GET", "/api/auth/me") { userJson(me) },
    )

    private fun companionRoutes() = listOf(
        r("POST", "/api/companion/devices") {
            val key = body.s("public_key") ?: fail(400, "Clé publique requise.")
            if (!verify(key, "jalverix-enroll:${me.id}:$key", body.s("signature"))) fail(400, "Signature invalide.")
            val d = Device(nextId("device"), me.id, body.s("name").orEmpty(), key)
            deviceList += d
            obj("id" to d.id)
        },
        r("DELETE", "/api/companion/devices/(\\d+)") {
            val d = deviceList.find { it.id == id() && it.userId == me.id } ?: fail(404, "Appareil inconnu.")
            deviceList.remove(d)
            challenges.remove(d.id)
            OK
        },
        r("POST", "/api/companion/devices/(\\d+)/challenge", auth = false) {
            val challenge = randomHex(32)
            challenges[device(id()).id] = challenge
            obj("challenge" to challenge)
        },
        r("POST", "/api/companion/devices/(\\d+)/login", auth = false) {
            val d = device(id())
            val issued = challenges.remove(d.id)
            if (issued == null || issued != body.s("challenge")) fail(401, "Défi inconnu ou déjà utilisé.")
            if (!verify(d.publicKey, issued, body.s("signature"))) fail(401, "Signature invalide.")
            session(user(d.userId))
        },
        r("GET", "/api/companion/approvals/pending") {
            approvals.filter { it.userId == me.id && state(it) == "pending" }
                .map { obj("id" to it.id, "key" to it.key, "client" to it.client, "ip" to it.ip, "created_at" to it.created) }
        },
        r("GET", "/api/companion/approvals/(\\d+)", auth = false) { approvalJson(approval(id(), q("key"))) },
        r("POST", "/api/companion/approvals/(\\d+)/approve", auth = false) {
            val a = approval(id(), body.s("key"))
            val d = deviceList.find { it.id == body.i("device_id") && it.userId == a.userId } ?: fail(403, "Appareil non autorisé.")
            if (!verify(d.publicKey, a.key, body.s("signature"))) fail(401, "Signature invalide.")
            decide(a, "approved")
        },
        r("POST", "/api/companion/approvals/(\\d+)/refuse", auth = false) { decide(approval(id(), body.s("key")), "refused") },
        r("POST", "/api/companion/push/token") {
            push.getOrPut(me.id) { mutableSetOf() } += body.s("token") ?: fail(400, "Jeton requis.")
            OK
        },
        r("POST", "/api/companion/push/token/remove") {
            push[me.id]?.remove(body.s("token"))
            OK
        },
        r("GET", "/api/companion/app/version", auth = false) {
            if (q("kind") != "android") fail(404, "Introuvable.")
            obj("version" to latestVersion)
        },
        r("GET", "/api/companion/app/package", auth = false) {
            if (q("kind") != "android") fail(404, "Introuvable.")
            Reply(200, "application/vnd.android.package-archive", apk(latestVersion))
        },
    )

    private fun chatRoutes() = listOf(
        r("GET", "/api/chat/conversations") {
            convs.filter { me.id in it.members }.sortedByDescending { lastMessage(it)?.created ?: it.created }.map { c ->
                val last = lastMessage(c)
                obj(
                    "id" to c.id, "title" to convTitle(c, me.id), "unread" to unread(c, me.id), "is_group" to c.isGroup,
                    "last_message" to last?.body, "last_sender" to last?.let { user(it.senderId).name },
                )
            }
        },
        r("POST", "/api/chat/conversations") {
            val others = body.ints("user_ids").distinct().map { user(it).id } - me.id
            if (others.isEmpty()) fail(400, "Aucun participant.")
            val existing = if (others.size > 1) null else convs.find { !it.isGroup && it.members.toSet() == setOf(me.id, others[0]) }
            val c = existing ?: Conv(
                nextId("conv"), listOf(me.id) + others, others.size > 1,
                others.joinToString(", ") { user(it).name }.takeIf { others.size > 1 }, Instant.now(),
            ).also { convs += it }
            obj("id" to c.id)
        },
        r("GET", "/api/chat/colleagues") { users.filter { it.id != me.id }.map { obj("id" to it.id, "full_name" to it.name) } },
        r("GET", "/api/chat/unread") { obj("unread" to convs.filter { me.id in it.members }.sumOf { unread(it, me.id) }) },
        r("GET", "/api/chat/conversations/(\\d+)/messages") {
            val c = conv(id(), me)
            val msgs = chat.filter { it.convId == c.id && it.id > (qInt("after") ?: 0) }
            msgs.lastOrNull()?.let { c.lastRead[me.id] = maxOf(c.lastRead[me.id] ?: 0, it.id) }
            msgs.map(::chatJson)
        },
        r("POST", "/api/chat/conversations/(\\d+)/messages") {
            val c = conv(id(), me)
            val text = body.s("body")
            if (text.isNullOrBlank()) fail(400, "Message vide.")
            chatJson(addChat(c, me.id, text, body.i("patient_id")?.let { patient(it).id }))
        },
    )

    private fun practiceRoutes() = listOf(
        r("GET", "/api/tasks") { tasks.filter { it.assignedTo == (qInt("assigned_to") ?: me.id) }.map(::taskJson) },
        r("PATCH", "/api/tasks/(\\d+)") {
            val t = tasks.find { it.id == id() } ?: fail(404, "Tâche introuvable.")
            body.s("status")?.let { t.status = it }
            taskJson(t)
        },
        r("GET", "/api/notifications") {
            notifs.filter { it.userId == me.id }.sortedByDescending { it.created }.take(qInt("limit") ?: 50).map(::notifJson)
        },
        r("GET", "/api/notifications/count") {
            val unread = notifs.filter { it.userId == me.id && it.readAt == null }
            obj("unread" to unread.size, "urgent" to unread.count { it.urgent })
        },
        r("POST", "/api/notifications/read-all") {
            notifs.filter { it.userId == me.id && it.readAt == null }.forEach { it.readAt = Instant.now() }
            OK
        },
        r("POST", "/api/notifications/(\\d+)/read") {
            val n = notifs.find { it.id == id() && it.userId == me.id } ?: fail(404, "Notification introuvable.")
            if (n.readAt == null) n.readAt = Instant.now()
            OK
        },
        r("GET", "/api/patients") {
            val needle = norm(q("q").orEmpty().trim())
            patients.filter { norm(it.first).contains(needle) || norm(it.last).contains(needle) }
                .sortedWith(compareBy({ norm(it.last) }, { norm(it.first) })).map(::patientJson)
        },
        r("GET", "/api/patients/(\\d+)") {
            val p = openPatient(id())
            patientJson(p).with("avs_number" to p.avs, *REFERENTS.map { it to p.referents[it] }.toTypedArray())
        },
        r("GET", "/api/patients/(\\d+)/(phones|diagnoses|consultation-reports)") {
            val p = openPatient(id())
            when (groups[2]) { "phones" -> p.phones; "diagnoses" -> p.diagnoses; else -> p.reports }
        },
        r("GET", "/api/monitoring/patients/(\\d+)") { openPatient(id()).monitoring },
        r("GET", "/api/time/me") { timeJson(me.id) },
        r("POST", "/api/time/start") {
            if (sessions.any { it.userId == me.id && it.end == null }) fail(409, "Pointage déjà ouvert.")
            sessions += WorkSession(me.id, Instant.now(), null)
            timeJson(me.id)
        },
        r("POST", "/api/time/stop") {
            val open = sessions.find { it.userId == me.id && it.end == null } ?: fail(409, "Aucun pointage ouvert.")
            open.end = Instant.now()
            timeJson(me.id)
        },
    )

    private fun agendaRoutes() = listOf(
        r("GET", "/api/agenda/types") { types.map { obj("id" to it.id, "label" to it.label, "key" to it.key, "color" to it.color) } },
        r("GET", "/api/agenda/viewable-calendars") {
            users.map { obj("user_id" to it.id, "full_name" to it.name, "access" to access(me.id, it.id)) }
        },
        r("GET", "/api/agenda/durations") {
            durations[user(qInt("user_id") ?: me.id).id].orEmpty().map { (t, m) -> obj("appointment_type_id" to t, "duration_minutes" to m) }
        },
        r("GET", "/api/agenda/patient-seen/(\\d+)") {
            val p = patient(id())
            val now = Instant.now()
            obj("seen" to appts.any { it.patientId == p.id && it.start < now && it.status != "cancelled" }, "reminders" to p.reminders)
        },
        r("GET", "/api/agenda") {
            val patientId = qInt("patient_id")
            if (patientId != null) {
                val from = q("start")?.let(::parseTime) ?: Instant.EPOCH
                return@r appts.filter { it.patientId == patientId && !it.start.isBefore(from) }.sortedBy { it.start }.map { apptJson(it, null) }
            }
            val prac = qInt("practitioner_id") ?: me.id
            val start = parseTime(q("start") ?: fail(400, "Paramètre start requis."))
            val end = parseTime(q("end") ?: fail(400, "Paramètre end requis."))
            fun invitedMe(a: Appt) = a.invitees.any { it.userId == me.id && it.answer != "refused" }
            appts.filter { it.start < end && it.end > start && (it.practitionerId == prac || prac == me.id && invitedMe(it)) }
                .sortedBy { it.start }.map { apptJson(it, me.id) }
        },
        r("POST", "/api/agenda") {
            val first = Appt(
                0, me.id, 0, null, "",
                parseTime(body.s("start_time") ?: fail(400, "Début requis.")), parseTime(body.s("end_time") ?: fail(400, "Fin requise.")),
            ).apply { update(body) }
            validate(me, first)
            val kind = body.s("recurrence_type") ?: "none"
            val step = when (kind) {
                "none" -> 0L
                "weekly" -> 7L
                "biweekly" -> 14L
                "monthly" -> 28L
                "custom" -> (body.i("recurrence_interval_days") ?: 0).toLong().also { if (it < 1) fail(400, "Intervalle invalide.") }
                else -> fail(400, "Récurrence inconnue.")
            }
            val count = if (step == 0L) 1 else (body.i("occurrences") ?: 1).coerceAtLeast(1)
            val group = if (count > 1) "series-${nextId("series")}" else null
            val created = (0 until count).map { k ->
                first.copy(id = nextId("appt"), start = plusDays(first.start, k * step), end = plusDays(first.end, k * step), group = group, invitees = mutableListOf())
            }
            appts += created
            apptJson(created.first(), me.id).with("created" to count)
        },
        r("PATCH", "/api/agenda/(\\d+)") {
            val a = appt(id())
            requireWrite(me, a.practitionerId)
            val targets = scope(a, q("scope"))
            val wanted = a.copy().apply {
                update(body)
                body.s("start_time")?.let { start = parseTime(it) }
                body.s("end_time")?.let { end = parseTime(it) }
            }
            validate(me, wanted)
            val shiftStart = Duration.between(a.start, wanted.start)
            val shiftEnd = Duration.between(a.end, wanted.end)
            targets.forEach { m ->
                m.update(body)
                body.s("status")?.let { m.status = it }
                m.start += shiftStart
                m.end += shiftEnd
            }
            apptJson(a, me.id)
        },
        r("DELETE", "/api/agenda/(\\d+)") {
            val a = appt(id())
            requireWrite(me, a.practitionerId)
            val (kept, gone) = scope(a, q("scope")).partition { it.status == "done" }
            val goneIds = gone.map { it.id }.toSet()
            appts.removeAll { it.id in goneIds }
            obj("deleted" to gone.size, "kept" to kept.size)
        },
        r("GET", "/api/agenda/(\\d+)/invitees") { appt(id()).invitees.map(::inviteeJson) },
        r("PUT", "/api/agenda/(\\d+)/invitees") {
            val a = appt(id())
            requireWrite(me, a.practitionerId)
            val colleagues = body.ints("user_ids").distinct().map { uid ->
                Invitee(uid, user(uid).email, a.invitees.find { it.userId == uid }?.answer ?: "pending")
            }
            val guests = body.list("guests").mapNotNull { (it as? JsonObject)?.s("email")?.trim() }.filter { it.isNotEmpty() }.distinct().map {
                Invitee(null, it, null, if (it.endsWith("@invalid.test", ignoreCase = true)) "Adresse refusée par le serveur de messagerie." else null)
            }
            a.invitees.clear()
            a.invitees += colleagues + guests
            a.invitees.map(::inviteeJson)
        },
        r("POST", "/api/agenda/(\\d+)/rsvp") {
            val invitation = appt(id()).invitees.find { it.userId == me.id } ?: fail(404, "Invitation introuvable.")
            invitation.answer = if (body.b("accept") ?: fail(400, "Réponse requise.")) "accepted" else "refused"
            OK
        },
    )

    private fun mailRoutes() = listOf(
        r("GET", "/api/mail/m/accounts") {
            mailAccounts.filter { it.userId == me.id }.map {
                obj(
                    "id" to it.id, "label" to it.label, "email" to it.email, "signature" to it.signature,
                    "unread" to it.folder("INBOX").msgs.count { m -> !m.seen },
                )
            }
        },
        r("GET", "/api/mail/m/(\\d+)/folders") {
            account(me, id()).folders.map { obj("name" to it.name, "display" to it.display, "special" to it.special) }
        },
        r("GET", "/api/mail/m/(\\d+)/messages") {
            val needle = q("q")?.trim()?.lowercase()
            val hits = account(me, id()).folder(q("folder") ?: "INBOX").msgs.filter { needle == null || it.matches(needle) }
                .sortedWith(compareByDescending<Mail> { it.date }.thenByDescending { it.uid })
            val page = (qInt("page") ?: 1).coerceAtLeast(1)
            obj("total" to hits.size, "messages" to hits.drop((page - 1) * 20).take(20).map {
                obj(
                    "uid" to it.uid, "seen" to it.seen, "flagged" to it.flagged, "from" to it.from, "to" to it.to, "date" to it.date,
                    "subject" to it.subject, "has_attachments" to it.attachments.isNotEmpty(), "patient" to patientRef(it.patient),
                )
            })
        },
        r("GET", "/api/mail/m/(\\d+)/message") { message().also { it.seen = true }.let(::mailJson) },
        r("GET", "/api/mail/m/(\\d+)/attachment") {
            val a = message().attachments.getOrNull(qInt("index") ?: -1) ?: fail(404, "Pièce jointe introuvable.")
            Reply(200, a.contentType, a.data)
        },
        r("POST", "/api/mail/m/(\\d+)/flags") {
            val uids = body.ints("uids")
            account(me, id()).folder(body.s("folder")).msgs.filter { it.uid in uids }.forEach { m ->
                body.b("seen")?.let { m.seen = it }
                body.b("flagged")?.let { m.flagged = it }
            }
            OK
        },
        r("POST", "/api/mail/m/(\\d+)/move") {
            val acc = account(me, id())
            val source = acc.folder(body.s("folder"))
            val target = body.s("target").let { t -> if (t == "trash") acc.folders.first { it.special == "trash" } else acc.folder(t) }
            val uids = body.ints("uids")
            val moving = source.msgs.filter { it.uid in uids }
            source.msgs.removeAll(moving)
            moving.forEach(target::add)
            OK
        },
        r("POST", "/api/mail/m/(\\d+)/send") {
            val acc = account(me, id())
            fun addresses(k: String) = body.list(k).mapNotNull { (it as? JsonPrimitive)?.content?.trim() }.filter { it.isNotEmpty() }.map { Addr("", it) }
            val to = addresses("to")
            val cc = addresses("cc")
            if (to.isEmpty() && cc.isEmpty() && addresses("bcc").isEmpty()) fail(400, "Aucun destinataire.")
            val files = body.list("attachments").map { it.jsonObject }.map {
                Att(it.s("filename") ?: "piece-jointe", it.s("content_type") ?: "application/octet-stream", b64(it.s("data").orEmpty()))
            }
            val forwarded = body.s("forward_folder")?.let { acc.folder(it).msg(body.i("forward_uid")).attachments }.orEmpty()
            acc.folders.first { it.special == "sent" }.add(Mail(
                seen = true, from = Addr(acc.label, acc.email), to = to, cc = cc, date = Instant.now(),
                subject = body.s("subject").orEmpty(), text = body.s("body").orEmpty(), attachments = files + forwarded,
            ))
            OK
        },
        r("POST", "/api/mail/patient/(\\d+)/file-message") {
            val p = openPatient(id())
            val folder = body.s("folder")
            val m = account(me, body.i("account_id")).folder(folder).msg(body.i("uid"))
            filings += obj(
                "patient_id" to p.id, "account_id" to body.i("account_id"), "folder" to folder, "uid" to m.uid, "subject" to m.subject,
                "attachments" to m.attachments.map { it.filename }, "user_id" to me.id, "filed_at" to Instant.now(),
            )
            obj("documents" to listOf(obj("title" to m.subject)) + m.attachments.map { obj("title" to it.filename) })
        },
    )
}

fun main(args: Array<String>) {
    val server = ClinicServer(args.firstOrNull()?.toInt() ?: 8096).start()
    println("Stand-in practice server listening on ${server.url}")
    println("Seeded accounts (e-mail / password):")
    server.users.forEach { println("  ${it.email} / ${it.password}" + if (it.codeStep) "  (code step: the code is printed here at login)" else "") }
    Thread.currentThread().join()
}
