/*
 * Sends JSON and form requests through a Ktor client to the base address stored in the shared
 * Session and returns each response body as a JsonElement. The verb methods all go through
 * request, which builds the call and passes it to send. send runs the call against session.server
 * and, when session.auto is set, tries once more on the other server, switching session.server to
 * it if that works. Calling pickServer first picks the starting server by probing the LAN server's
 * health endpoint. Any status of 400 or above becomes an ApiError.
 */
package ch.jalverix.companion

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import io.ktor.http.encodeURLParameter

import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// HTTP client for the server. When the session is on auto-detection, a
// request that fails on the current server is tried once on the other one
// (LAN server or public server) — in `send` below.
class Api(
    val session: Session,
    engine: HttpClientEngineFactory<*>,
) {

    companion object {
        val JSON = Json { ignoreUnknownKeys = true }

        /**
         * Percent-encodes one value; form applies it to both keys and values, so "a b" becomes
         * "a%20b".
         */
        fun enc(s: String): String = s.encodeURLParameter()
    }

    private val client = HttpClient(engine) {
        install(HttpTimeout)
        // With this off, Ktor does not throw on 4xx or 5xx; bytes and request check the status
        // themselves and throw ApiError.
        expectSuccess = false
        followRedirects = true
    }

    suspend fun get(path: String): JsonElement = request(HttpMethod.Get, path, null)

    /**
     * A null body sends a POST with no content; the content type is then never applied, because
     * request only sets it alongside a body.
     */
    suspend fun post(path: String, body: JsonObject? = null): JsonElement =
        request(HttpMethod.Post, path, body?.toString(), "application/json")

    suspend fun patch(path: String, body: JsonObject): JsonElement =
        request(HttpMethod.Patch, path, body.toString(), "application/json")

    suspend fun put(path: String, body: JsonObject): JsonElement =
        request(HttpMethod.Put, path, body.toString(), "application/json")

    suspend fun delete(path: String): JsonElement = request(HttpMethod.Delete, path, null)

    // application/x-www-form-urlencoded. No auth header.
    suspend fun form(path: String, fields: Map<String, String>): JsonElement {
        val body = fields.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        // auth is false, so no Authorization header is sent even when the session holds a token.
        return request(HttpMethod.Post, path, body, "application/x-www-form-urlencoded", false)
    }

    // Does something answer GET /api/health? Any status below 500 counts as
    // an answer.
    private suspend fun answers(base: String): Boolean = try {
        val r = HttpStatement(
            HttpRequestBuilder().apply {
                url(base + "/api/health")
                method = HttpMethod.Get
                timeout {
                    connectTimeoutMillis = 2000L
                    requestTimeoutMillis = 3000L
                    socketTimeoutMillis = 3000L
                }
            },
            client,
        ).execute()
        // A 404 or 401 still returns true: only 5xx or an exception counts as no server.
        r.status.value < 500
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine is not turned into a false result.
        throw e
    } catch (_: Exception) {
        false
    }

    // On auto-detection, a short look at the LAN server: if it answers, it is
    // used; otherwise the public server is.
    suspend fun pickServer() {
        // Without auto-detection the server already in the session is left alone.
        if (!session.auto) return
        session.server = if (answers(Session.DEFAULT_SERVER)) Session.DEFAULT_SERVER
        else Session.REMOTE_SERVER
    }

    // Executes `call` against the current server. On auto-detection, a failure
    // is retried once on the other server (a timeout only for GET requests,
    // since a timed-out write may already have gone through); if that works,
    // the other server becomes the current one.
    private suspend fun send(
        method: HttpMethod,
        path: String,
        call: suspend (address: String, connectMs: Long) -> HttpResponse,
    ): HttpResponse {
        val current = session.server
        // A 3s connect limit applies only to the LAN server under auto-detection, so an
        // unreachable LAN fails fast before the fallback; every other case gets 10s.
        val connectFor = { base: String ->
            if (session.auto && base == Session.DEFAULT_SERVER) 3000L else 10000L
        }
        try {
            return call(current + path, connectFor(current))
        } catch (e: Exception) {
            // Without auto-detection there is no second server to try.
            if (e is CancellationException || !session.auto) throw e
            val timeout = e is HttpRequestTimeoutException || e is SocketTimeoutException
            // Other failures, such as a refused connection, are retried for every method.
            if (timeout && method != HttpMethod.Get) throw e
            val other = if (current == Session.DEFAULT_SERVER) Session.REMOTE_SERVER
            else Session.DEFAULT_SERVER
            // If this second call also throws, the exception propagates and session.server keeps
            // its old value.
            val response = call(other + path, connectFor(other))
            session.server = other
            return response
        }
    }

    // Like `get`, but returns the raw response bytes. Fails on HTTP >= 400.
    suspend fun bytes(
        path: String,
        timeoutMs: Long = 120000,
    ): ByteArray {
        val response = send(HttpMethod.Get, path) { address, connectMs ->
            HttpStatement(
                HttpRequestBuilder().apply {
                    url(address)
                    method = HttpMethod.Get
                    session.token?.let { header("Authorization", "Bearer $it") }
                    timeout {
                        connectTimeoutMillis = connectMs
                        requestTimeoutMillis = timeoutMs
                        socketTimeoutMillis = timeoutMs
                    }
                },
                client,
            ).execute()
        }
        val code = response.status.value
        // Unlike request, the body is not read for a "detail" message.
        if (code >= 400) throw ApiError(code, "Erreur $code")
        return response.bodyAsBytes()
    }

    private suspend fun request(
        method: HttpMethod,
        path: String,
        body: String?,
        contentType: String? = null,
        auth: Boolean = true,
    ): JsonElement {
        // 30s normally; 120s for a body over 1,000,000 characters.
        val longTimeout = body != null && body.length > 1_000_000
        val response = send(method, path) { address, connectMs ->
            HttpStatement(
                HttpRequestBuilder().apply {
                    url(address)
                    this.method = method
                    header("Accept", "application/json")
                    header("X-Language", "fr")
                    if (auth) session.token?.let { header("Authorization", "Bearer $it") }
                    if (body != null) {
                        // A null contentType falls back to application/json.
                        setBody(TextContent(body, ContentType.parse(contentType ?: "application/json")))
                    }
                    timeout {
                        connectTimeoutMillis = connectMs
                        requestTimeoutMillis = if (longTimeout) 120000L else 30000L
                        socketTimeoutMillis = if (longTimeout) 120000L else 30000L
                    }
                },
                client,
            ).execute()
        }
        val code = response.status.value
        // The body is read before the status check so that an error response can supply its
        // message.
        val text = response.bodyAsText()
        if (code >= 400) {
            // Non-JSON text, a JSON value that is not an object, or a failing lookup all yield
            // null here, and the generic "Erreur <code>" message is used instead.
            val detail = runCatching {
                (JSON.parseToJsonElement(text) as JsonObject).str("detail")
            }.getOrNull()
            throw ApiError(code, if (detail.isNullOrBlank()) "Erreur $code" else detail)
        }
        // An empty or whitespace-only body, as with a 204, becomes an empty JsonObject, so callers
        // always receive an element.
        return if (text.isBlank()) JsonObject(emptyMap()) else JSON.parseToJsonElement(text)
    }
}
