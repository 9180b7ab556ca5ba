// Stand-in for the site's `POST /api/upload-scan` endpoint (the real site can't be had here):
// a small working server on this machine that checks the upload the way the app's Uploader builds
// it and answers with a new project id, editor/cabinet links and the item count.
// Run alone: see README (default port 8080); in-process: `UploadServer().start()` (a free port).
package site

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONException
import org.json.JSONObject

class UploadServer(port: Int = 0) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val nextId = AtomicInteger(0)

    val address: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext(PATH) { ex -> try { handle(ex) } finally { ex.close() } }
    }

    fun start(): UploadServer { server.start(); return this }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        if (ex.requestURI.path != PATH) return reply(ex, 404, detail("Нет такой страницы"))
        if (ex.requestMethod != "POST") {
            ex.responseHeaders.add("Allow", "POST")
            return reply(ex, 405, detail("Метод не поддерживается, нужен POST"))
        }
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = try { JSONObject(text) } catch (e: JSONException) {
            return reply(ex, 400, detail("Тело запроса не является JSON-объектом"))
        }
        val rooms = body.optJSONArray("rooms")
        if (rooms == null || rooms.length() == 0) return reply(ex, 400, detail("Нет комнат для загрузки"))
        var count = 0
        for (i in 0 until rooms.length()) {
            val room = rooms.optJSONObject(i)
            val walls = room?.optJSONArray("polygon")?.length() ?: 0
            if (walls < 3) return reply(ex, 400, detail("Комната ${i + 1}: в контуре меньше 3 точек"))
            val openings = room!!.optJSONArray("openings") ?: continue
            for (k in 0 until openings.length()) {
                val o = openings.optJSONObject(k)
                val wall = o?.optInt("wall_index", -1) ?: -1
                if (wall !in 0 until walls) return reply(ex, 400,
                    detail("Комната ${i + 1}, проём ${k + 1}: стены $wall нет (стены 0..${walls - 1})"))
                if (o!!.optString("type") in ITEMS) count++
            }
        }
        val id = nextId.incrementAndGet().toString()
        reply(ex, 200, JSONObject()
            .put("project_id", id)
            .put("editor_url", "$address/editor/$id")
            .put("cabinet_url", "$address/cabinet")
            .put("count", count))
    }

    private fun detail(reason: String) = JSONObject().put("detail", reason)

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val PATH = "/api/upload-scan"
        /** Opening types the site places on the plan. */
        private val ITEMS = setOf("door", "window")
    }
}

fun main(args: Array<String>) {
    val server = UploadServer(args.getOrNull(0)?.toIntOrNull() ?: 8080).start()
    println("Upload stand-in listening on ${server.address}${UploadServer.PATH}")
    // The JDK server's dispatcher thread is not a daemon, so the JVM keeps running until killed.
}
