/*
 * Exercises the app's helpers without the job harness: date parsing and formatting, and Session's
 * server address and token rules over an in-memory Prefs. It also covers colour, name and size
 * formatting, the week grid's overlap layout, tap-to-time mapping and swipe settling, and Api's
 * error mapping against a local HTTP server. Every test runs with the default time zone set to
 * Europe/Zurich, so expected local times follow its +01:00 winter and +02:00 summer offsets. The
 * zone in force before is saved when the test instance is built and put back after each test.
 */
package ch.jalverix.companion

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.sun.net.httpserver.HttpServer
import io.ktor.client.engine.okhttp.OkHttp
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import androidx.test.ext.junit.runners.AndroidJUnit4

/** The rules the jobs rest on, outside the app: dates, addresses, colours, names, grid geometry, API errors. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    private val zone = java.util.TimeZone.getDefault()

    @Before fun zurich() = java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Zurich"))

    @After fun restore() = java.util.TimeZone.setDefault(zone)

    /** Prefs kept in a map, as the platform keeps them in a file. */
    private class MapPrefs : Prefs {
        // Values keep their own types; each typed getter casts the stored value and falls back to
        // the default when the key is absent.
        val map = mutableMapOf<String, Any?>()
        override fun str(key: String, default: String) = map[key] as String? ?: default
        override fun int(key: String, default: Int) = map[key] as Int? ?: default
        override fun float(key: String, default: Float) = map[key] as Float? ?: default
        override fun bool(key: String, default: Boolean) = map[key] as Boolean? ?: default
        override fun has(key: String) = key in map
        // A null string removes the key, so has then reports false.
        override fun putStr(key: String, value: String?) { if (value == null) map.remove(key) else map[key] = value }
        override fun putInt(key: String, value: Int) { map[key] = value }
        override fun putFloat(key: String, value: Float) { map[key] = value }
        override fun putBool(key: String, value: Boolean) { map[key] = value }
        override fun remove(key: String) { map.remove(key) }
        override fun clear() = map.clear()
    }

    @Test
    fun datesParseAndFormatInTheLocalZone() {
        val i = T.parse("2026-03-05T10:15:00+01:00")!!
        // The explicit +01:00 offset gives the instant one hour earlier in UTC.
        assertEquals(Instant.parse("2026-03-05T09:15:00Z"), i)
        // Without an offset, the string is read in the Zurich zone and its fraction of a second is
        // dropped, giving the same instant.
        assertEquals(i, T.parse("2026-03-05T10:15:00.123456"))
        // Blank or unreadable input gives null rather than an exception.
        assertNull(T.parse(" "))
        assertNull(T.parse("demain"))
        // Formatting writes the offset in force at that instant, +02:00 in summer.
        assertEquals("2026-07-05T10:15:00+02:00", T.iso(Instant.parse("2026-07-05T08:15:00Z")))
        assertEquals("10:15", T.localTime("2026-03-05T09:15:00Z"))
        // Fallbacks on unreadable input differ: the time becomes empty, while date-time and date
        // return the input unchanged.
        assertEquals("", T.localTime("?"))
        assertEquals("05.03.2026 10:15", T.localDateTime("2026-03-05T10:15:00+01:00"))
        assertEquals("?", T.localDateTime("?"))
        assertEquals("05.03.2026", T.date("2026-03-05T23:00:00Z"))
        assertEquals("hier", T.date("hier"))
        assertEquals("05.03.05", T.dmyShort(LocalDate(2005, 3, 5)))
        // A Sunday maps back to the Monday six days before, and daysBetween is signed, so from
        // that Sunday back to the Monday gives -6.
        assertEquals(LocalDate(2026, 3, 2), T.monday(LocalDate(2026, 3, 8)))
        assertEquals(-6, T.daysBetween(LocalDate(2026, 3, 8), LocalDate(2026, 3, 2)))
        assertEquals("Jeudi 5 mars", T.dayTitle(LocalDate(2026, 3, 5)))
        assertEquals("5 févr. 2026", T.dayMonth(LocalDate(2026, 2, 5), true))
        // Two-digit padding does not cut longer numbers.
        assertEquals("123", T.two(123))
    }

    @Test
    fun sessionAddressMigratesAndKnowsTheAutomaticServers() {
        val prefs = MapPrefs()
        val session = Session(prefs)
        // With nothing stored, the default server is used and counts as automatic.
        assertEquals(Session.DEFAULT_SERVER, session.server)
        assertTrue(session.auto)
        prefs.putStr("server", "")
        assertEquals(Session.DEFAULT_SERVER, session.server)
        // The old remote address reads as the current remote one while the stored value stays as
        // it was, so the migration happens on read.
        prefs.putStr("server", Session.OLD_REMOTE_SERVER)
        assertEquals(Session.REMOTE_SERVER, session.server)
        assertEquals(Session.OLD_REMOTE_SERVER, prefs.str("server"))
        assertTrue(session.auto)
        // A typed address loses its trailing slash and is not automatic; the remote address with a
        // slash still counts as automatic.
        session.server = "http://10.1.2.3:8096/"
        assertEquals("http://10.1.2.3:8096", session.server)
        assertFalse(session.auto)
        session.server = Session.REMOTE_SERVER + "/"
        assertTrue(session.auto)
        session.email = "a@b.ch"
        // An empty token reads back as null.
        session.token = ""
        assertNull(session.token)
        session.token = "t"
        // Signing out clears the token but keeps the e-mail.
        session.signOut()
        assertNull(session.token)
        assertEquals("a@b.ch", session.email)
    }

    @Test
    fun colorsNamesAndSizes() {
        // Six hex digits get full alpha, eight digits put alpha first; a wrong length, a non-hex
        // digit or null give null.
        assertEquals(Color(0xFF336699), parseColor("#336699"))
        assertEquals(Color(0x80336699), parseColor("80336699"))
        assertNull(parseColor("#3369"))
        assertNull(parseColor("#33669Z"))
        assertNull(parseColor(null))
        // Each part of a hyphenated or spaced first name is capitalised and the last name is
        // upper-cased; an empty first name leaves the last name alone.
        assertEquals("Jean-Pierre Marie DUPONT", patientName("jean-PIERRE marie", "Dupont"))
        assertEquals("DUPONT", patientName("", "dupont"))
        // One decimal with a comma; the unit changes only past 1000 of the smaller one, and ko
        // values are truncated, so 1 999 bytes show as 1 ko.
        assertEquals("2,3 Mo", sizeLabel(2_345_678))
        assertEquals("1000 ko", sizeLabel(1_000_000))
        assertEquals("1 ko", sizeLabel(1_999))
        assertEquals("1000 o", sizeLabel(1_000))
    }

    private fun ev(id: Int, from: String, to: String) = Ev(id, T.parse(from)!!, T.parse(to)!!, "e$id", "", Color.Blue, false, false, true, JsonObject(emptyMap()))

    @Suppress("UNCHECKED_CAST")
    @Test
    fun weekGridPlacesOverlapsSideBySideAndSnapsTaps() {
        // The private overlap function is reached by reflection on WeekViewKt and invoked with a
        // null receiver.
        val overlap = Class.forName("ch.jalverix.companion.WeekViewKt").getDeclaredMethod("overlap", List::class.java)
            .apply { isAccessible = true }
        val a = ev(1, "2026-03-05T09:00", "2026-03-05T10:00")
        val b = ev(2, "2026-03-05T09:30", "2026-03-05T10:30")
        val c = ev(3, "2026-03-05T10:00", "2026-03-05T11:00")
        val d = ev(4, "2026-03-05T11:00", "2026-03-05T12:00")
        val e = ev(5, "2026-03-06T09:30", "2026-03-06T10:00")
        val slots = overlap.invoke(null, listOf(d, c, b, a, e)) as Map<Ev, Pair<Int, Int>>
        // a and b overlap and take columns 0 and 1 of 2; c starts as a ends, so it reuses column 0
        // but keeps width 2 because it overlaps b; d starts as c ends and stands alone; e is on
        // the next day. The shuffled input order must not change this.
        assertEquals(mapOf(a to (0 to 2), b to (1 to 2), c to (0 to 2), d to (0 to 1), e to (0 to 1)), slots)

        // By the asserts below, day columns start at x = 52, so 700 px over 7 days gives 100 px
        // per day.
        val state = WeekState(60f).apply { span = 7; widthPx = 752f; scrollY = 0f }
        val g = Geo(LocalDate(2026, 3, 2), 7, state)
        // x = 40 is left of the day columns, so there is no time.
        assertNull(timeAt(state, g, Offset(40f, 100f)))
        // x = 302 is 250 px in, the third column (Wednesday); y = 310 is expected at 05:15, and at
        // 05:00 with a 15-minute shift.
        assertEquals(T.parse("2026-03-04T05:15"), timeAt(state, g, Offset(52f + 250f, 310f)))
        assertEquals(T.parse("2026-03-04T05:00"), timeAt(state, g, Offset(52f + 250f, 310f), shiftMin = 15))
        // A tap far below the day is held at that day's last quarter hour.
        assertEquals(T.parse("2026-03-02T23:45"), timeAt(state, g, Offset(52f, 2000f)))
        state.panX = 50f
        // Panning right by 50 px puts x = 60 at 42 px left of the first column, the start of the
        // Sunday before.
        assertEquals(T.parse("2026-03-01T00:00"), timeAt(state, g, Offset(60f, 0f)))
    }

    @Test
    fun swipesSettleOnWholeWeeksOrDays() {
        val shifts = mutableListOf<Int>()
        // Each settle reports its move in days through onShift.
        val week = WeekState(60f).apply { span = 7; widthPx = 752f; onShift = { shifts += it } }
        // Two columns dragged left move a week forward, one column without a fling moves nothing,
        // a small drag right with a 700 fling moves a week back, and page(1) adds a week.
        week.panX = -200f; week.settle(0f)
        week.panX = -100f; week.settle(0f)
        week.panX = 10f; week.settle(700f)
        week.page(1)
        // With 3 days in 352 px, a 160 px drag is 1.6 columns and settles on 2 days; a -700 fling
        // after a 20 px drag right still moves 1 day forward, and the pan returns to 0.
        val days = WeekState(60f).apply { span = 3; widthPx = 352f; onShift = { shifts += it } }
        days.panX = -160f; days.settle(0f)
        days.panX = 20f; days.settle(-700f)
        assertEquals(listOf(7, -7, 7, 2, 1), shifts)
        assertEquals(0f, days.panX)
    }

    @Test
    fun apiTurnsErrorsIntoTheirDetailAndEmptyBodiesIntoEmptyObjects() {
        // Port 0 lets the system pick a free port, read back through http.address.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { x ->
            val (code, body) = when (x.requestURI.path) {
                "/api/denied" -> 403 to """{"detail":"Accès refusé."}"""
                "/api/broken" -> 502 to "<html>proxy</html>"
                "/api/blank" -> 400 to """{"detail":"  "}"""
                else -> 200 to ""
            }
            val bytes = body.toByteArray()
            // A length of -1 sends the headers with no body, which gives the empty responses.
            x.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            x.responseBody.use { it.write(bytes) }
        }
        http.start()
        try {
            val session = Session(MapPrefs()).apply { server = "http://127.0.0.1:${http.address.port}" }
            val api = Api(session, OkHttp)
            // Each failing call must throw an ApiError; the cast fails the test if anything else
            // comes back.
            fun failure(path: String) = runCatching { runBlocking { api.get(path) } }.exceptionOrNull() as ApiError
            // A JSON detail becomes the message; a non-JSON body or a blank detail falls back to
            // the status code.
            assertEquals(403 to "Accès refusé.", failure("/api/denied").let { it.status to it.message })
            assertEquals("Erreur 502", failure("/api/broken").message)
            assertEquals("Erreur 400", failure("/api/blank").message)
            // An empty 200 body gives an empty JSON object.
            assertEquals(JsonObject(emptyMap()), runBlocking { api.post("/api/empty") })
        } finally {
            // Stopped in finally, so a failed assert does not leave the server running.
            http.stop(0)
        }
    }
}
