/*
 * Turns room drafts into one JSON request, posts it to the upload URL, and converts the HTTP reply
 * or any exception into a Result. anonId supplies a device id kept in shared preferences, and send
 * calls it while building the body. send blocks on network I/O with 20 s connect and 90 s read
 * timeouts, so it cannot run on the Android main thread.
 */
package ru.lorrevex.scanner.net

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import ru.lorrevex.scanner.Config
import ru.lorrevex.scanner.model.RoomDraft

/** Выгрузка комнат на сайт. */
object Uploader {

    /**
     * On success the id and URL fields are null when the reply omits them or leaves them blank;
     * error is filled only when ok is false.
     */
    data class Result(
        val ok: Boolean,
        val projectId: String? = null,
        val editorUrl: String? = null,
        val cabinetUrl: String? = null,
        val furnitureCount: Int = 0,
        val error: String? = null,
    )

    private const val PREFS = "lorrevex_scanner"
    private const val KEY_ANON = "anon"

    /** Анонимный id устройства, создаётся один раз и хранится в настройках. */
    fun anonId(ctx: Context): String {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored id is returned as is, so only the first call ever creates one.
        prefs.getString(KEY_ANON, null)?.let { return it }
        // Dashes are removed from the random UUID and 16 hex characters are kept, giving "scan"
        // plus 16 characters.
        val fresh = "scan" + UUID.randomUUID().toString().replace("-", "").take(16)
        prefs.edit().putString(KEY_ANON, fresh).apply()
        return fresh
    }

    fun send(ctx: Context, rooms: List<RoomDraft>, verifiedByTape: Boolean): Result {
        val roomsJson = JSONArray()
        for (r in rooms) {
            val poly = JSONArray()
            // Each point becomes an [x, y] pair rounded to whole numbers.
            for (p in r.polygon) poly.put(JSONArray().put(Math.round(p.x)).put(Math.round(p.y)))
            val openings = JSONArray()
            for (o in r.openings) {
                openings.put(JSONObject()
                    .put("type", o.type)
                    .put("wall_index", o.wallIndex)
                    .put("offset_mm", Math.round(o.offsetMm))
                    .put("width_mm", Math.round(o.widthMm)))
            }
            roomsJson.put(JSONObject()
                .put("name", r.name)
                .put("kind", r.kind)
                .put("polygon", poly)
                .put("openings", openings))
        }

        // One room gives its own name in the title. Otherwise the room count is used, so an empty
        // list yields "0 комн.".
        val name = if (rooms.size == 1) "Обмер с телефона — ${rooms[0].name}"
        else "Обмер с телефона — ${rooms.size} комн."

        val body = JSONObject()
            .put("anon", anonId(ctx))
            .put("name", name)
            .put("accuracy", JSONObject()
                .put("verified_by_tape", verifiedByTape)
                .put("expected_error_cm", if (verifiedByTape) Config.ERROR_CALIBRATED_CM else Config.ERROR_RAW_CM))
            .put("rooms", roomsJson)

        return try {
            val conn = URL(Config.URL_UPLOAD_SCAN).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 20_000
            conn.readTimeout = 90_000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // use closes the output stream before the response code is read.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, which may be null; the text then falls back to
            // empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

            if (code in 200..299) {
                // A 2xx body that is not valid JSON throws here, and the catch below turns that
                // into a failed Result.
                val j = JSONObject(text)
                Result(
                    ok = true,
                    projectId = j.optString("project_id").takeIf { it.isNotBlank() },
                    editorUrl = j.optString("editor_url").takeIf { it.isNotBlank() },
                    cabinetUrl = j.optString("cabinet_url").takeIf { it.isNotBlank() },
                    furnitureCount = j.optInt("count", 0)
                )
            } else {
                // причина ошибки — в поле detail, если ответ является JSON
                val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                // Without a non-blank detail, for example a non-JSON body, the message falls back
                // to the status, e.g. "Сервер ответил 500".
                Result(ok = false, error = detail?.takeIf { it.isNotBlank() } ?: "Сервер ответил $code")
            }
        } catch (e: Exception) {
            // Any exception from connecting or parsing becomes a failure; one without a message
            // gets a no-connection text naming the site.
            Result(ok = false, error = e.message ?: "Нет связи с ${Config.SITE}")
        }
    }
}
