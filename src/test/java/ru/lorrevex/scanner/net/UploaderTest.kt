/*
 * Tests Uploader.send against a local HTTP server that records each JSON body it receives and
 * answers with a settable status and text. The server starts when the test class is constructed
 * and puts its address in the lorrevex.site system property. stop() shuts it down and clears that
 * property after each test. The tests check the body that was sent and how failures come back.
 */
package ru.lorrevex.scanner.net

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.lorrevex.scanner.geom.Pt
import ru.lorrevex.scanner.model.OpeningDraft
import ru.lorrevex.scanner.model.RoomDraft

@RunWith(RobolectricTestRunner::class)
class UploaderTest {
    private val bodies = mutableListOf<JSONObject>()
    /**
     * The handler reads reply on each request, so setting it between sends changes only the
     * answers that follow.
     */
    private var reply = 200 to """{"editor_url":"e","count":1}"""
    /**
     * Port 0 lets the system pick a free port, which address.port then reports.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/upload-scan") { ex ->
            bodies += JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val out = reply.second.toByteArray()
            ex.sendResponseHeaders(reply.first, out.size.toLong()); ex.responseBody.use { it.write(out) }
        }
        start()
        System.setProperty("lorrevex.site", "http://127.0.0.1:${address.port}")
    }
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Fractional millimetres are chosen so the expected JSON shows rounding: -0.6 becomes -1,
     * 3000.5 becomes 3001, 2999.6 becomes 3000, 500.4 becomes 500 and 899.6 becomes 900.
     */
    private val room = RoomDraft("Кухня", "kitchen", listOf(Pt(0.4, -0.6), Pt(3000.5, 0.0), Pt(3000.0, 2999.6)),
        mutableListOf(OpeningDraft("door", 2, 500.4, 899.6)))

    @After fun stop() { server.stop(0); System.clearProperty("lorrevex.site") }

    @Test fun bodyCarriesRoomsAccuracyAndKeptAnonId() {
        assertTrue(Uploader.send(ctx, listOf(room), false).ok)
        assertTrue(Uploader.send(ctx, listOf(room, room.copy(name = "Зал")), true).ok)
        // Destructuring takes the first two recorded bodies, in send order.
        val (one, two) = bodies
        assertTrue(one.getString("anon").isNotBlank())
        assertEquals(one.getString("anon"), two.getString("anon"))
        assertEquals("Обмер с телефона — Кухня", one.getString("name"))
        assertEquals("Обмер с телефона — 2 комн.", two.getString("name"))
        // The boolean argument drives accuracy: false gives 12 cm expected error, true gives 3 cm.
        assertEquals("""{"verified_by_tape":false,"expected_error_cm":12}""", one.getJSONObject("accuracy").toString())
        assertEquals("""{"verified_by_tape":true,"expected_error_cm":3}""", two.getJSONObject("accuracy").toString())
        assertEquals("""{"name":"Кухня","kind":"kitchen","polygon":[[0,-1],[3001,0],[3000,3000]],""" +
            """"openings":[{"type":"door","wall_index":2,"offset_mm":500,"width_mm":900}]}""",
            one.getJSONArray("rooms").getJSONObject(0).toString())
        assertEquals(2, two.getJSONArray("rooms").length())
    }

    @Test fun failuresGiveErrorText() {
        reply = 400 to """{"detail":"Нет комнат"}"""
        assertEquals(Uploader.Result(ok = false, error = "Нет комнат"), Uploader.send(ctx, listOf(room), false))
        reply = 502 to "Bad Gateway"
        assertEquals(Uploader.Result(ok = false, error = "Сервер ответил 502"), Uploader.send(ctx, listOf(room), false))
        // A 200 status whose body is not JSON is still expected to fail.
        reply = 200 to "<html>"
        assertFalse(Uploader.send(ctx, listOf(room), false).ok)
        // With the server stopped, the connection itself fails, yet send must still return a
        // result with error text.
        server.stop(0)   // nothing listens on the port now
        val r = Uploader.send(ctx, listOf(room), false)
        assertFalse(r.ok)
        assertTrue(r.error!!.isNotBlank())
    }
}
