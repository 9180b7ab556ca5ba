/*
 * Robolectric tests for the result screen: summary texts, tape calibration, sending and the survey
 * link. Rooms come from the ScanSession singleton. @Before fills it with a 4000 × 3000 mm kitchen
 * of 12.0 m² and a 2000 × 3000 mm bedroom of 6.0 m², 18.0 m² in total. @After clears it and the
 * site system property. The send test runs a local UploadServer and polls the UI until the upload
 * result is posted.
 */
package ru.lorrevex.scanner

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.lorrevex.scanner.geom.Pt
import ru.lorrevex.scanner.model.OpeningDraft
import ru.lorrevex.scanner.model.RoomDraft
import ru.lorrevex.scanner.model.ScanSession
import site.UploadServer

@RunWith(RobolectricTestRunner::class)
class ResultActivityTest {
    /**
     * Axis-aligned rectangle in mm; wall 0 runs along x with length w, wall 1 along y with length
     * h.
     */
    private fun rect(w: Double, h: Double) = listOf(Pt(0.0, 0.0), Pt(w, 0.0), Pt(w, h), Pt(0.0, h))
    /**
     * csv lists corners as "x,y;x,y;…" in mm; "0,0;3000,0;3000,4000;0,4000" yields one 12.0 m²
     * room.
     */
    private fun open(csv: String? = null) = Robolectric.buildActivity(ResultActivity::class.java,
        Intent().putExtra(ResultActivity.EXTRA_POLY_CSV, csv)).setup().get()
    private fun ResultActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Opening wall indices follow rect: the kitchen door is on wall 0, its window on wall 1, and
     * the bedroom window on wall 2.
     */
    @Before fun twoRooms() {
        ScanSession.clear()
        ScanSession.rooms += RoomDraft("Кухня", "kitchen", rect(4000.0, 3000.0),
            mutableListOf(OpeningDraft("door", 0, 500.0, 900.0), OpeningDraft("window", 1, 1500.0, 1200.0)))
        ScanSession.rooms += RoomDraft("Спальня", "bedroom", rect(2000.0, 3000.0),
            mutableListOf(OpeningDraft("window", 2, 1000.0, 1400.0)))
    }

    @After fun reset() { ScanSession.clear(); System.clearProperty("lorrevex.site") }

    @Test fun overviewFromSessionElseCsvElseToastAndFinish() {
        // The csv triangle would give 9000 × 9000 / 2 mm² = 40.5 m², but the summary shows the two
        // session rooms, so the csv is ignored.
        val a = open("0,0;9000,0;9000,9000")   // session wins
        assertEquals("Комнат: 2, площадь 18.0 м²", a.text(R.id.summary))
        assertEquals("• Кухня — 12.0 м², дверей: 1, окон: 1\n• Спальня — 6.0 м², дверей: 0, окон: 1", a.text(R.id.roomsList))
        assertEquals("Точность ±12 см — уточните рулеткой", a.text(R.id.accuracy))

        ScanSession.clear()
        val b = open("0,0;3000,0;3000,4000;0,4000")
        assertEquals("Комнат: 1, площадь 12.0 м²", b.text(R.id.summary))
        // With the session empty, the csv becomes a single room titled "Комната" with no openings.
        assertEquals("• Комната — 12.0 м², без проёмов", b.text(R.id.roomsList))

        // With neither a session nor a csv, the screen toasts the error and finishes.
        val c = open()
        assertEquals(c.getString(R.string.res_err_empty), ShadowToast.getTextOfLatestToast())
        assertTrue(c.isFinishing)
    }

    @Test fun tapeOnChosenWallScalesAllRooms() {
        val a = open()
        // Tape 330 cm against a 3000 mm wall gives factor 1.1, shown as 10.0%. Scaling every point
        // by 1.1 multiplies areas by 1.21: 12.0 → 14.5, 6.0 → 7.3 and the total 18.0 → 21.8 m².
        a.findViewById<Spinner>(R.id.wallSpinner).setSelection(1)   // a 3000 mm wall
        a.findViewById<EditText>(R.id.tapeInput).setText("330")
        a.findViewById<View>(R.id.btnApplyTape).performClick()
        assertEquals("Калибровка применена, поправка 10.0%", ShadowToast.getTextOfLatestToast())
        assertEquals("Комнат: 2, площадь 21.8 м²", a.text(R.id.summary))
        assertEquals("• Кухня — 14.5 м², дверей: 1, окон: 1\n• Спальня — 7.3 м², дверей: 0, окон: 1", a.text(R.id.roomsList))
        assertEquals("Точность ±3 см, сверено рулеткой", a.text(R.id.accuracy))
    }

    @Test fun tapeOutOfRangeOrEmptyIsRefused() {
        val a = open()
        // "29" is refused as out of range and "" as empty; each shows a toast, two in all, and the
        // areas and accuracy stay unscaled.
        for (v in listOf("29", "")) {
            a.findViewById<EditText>(R.id.tapeInput).setText(v)
            a.findViewById<View>(R.id.btnApplyTape).performClick()
        }
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(a.getString(R.string.res_err_tape), ShadowToast.getTextOfLatestToast())
        assertEquals("Комнат: 2, площадь 18.0 м²", a.text(R.id.summary))
        assertEquals("Точность ±12 см — уточните рулеткой", a.text(R.id.accuracy))
    }

    @Test fun sendShowsCountAndOpensEditorOrShowsServerDetail() {
        // Port 0 lets the OS pick a free port; the resulting address becomes the site base URL
        // through the system property.
        val server = UploadServer(port = 0).start()
        try {
            System.setProperty("lorrevex.site", server.address)
            val a = send(open())
            assertEquals("Отправлено, элементов на плане: 3", a.text(R.id.sendState))
            val editor = a.findViewById<View>(R.id.btnOpenEditor)
            assertEquals(View.VISIBLE, editor.visibility)
            editor.performClick()
            // The editor link is the site address plus /editor/ and an id.
            assertEquals("${server.address}/editor/1", shadowOf(a).nextStartedActivity.dataString)

            // The bedroom's rect has walls 0..3 only, so a door on wall 4 makes the send fail. The
            // message names room 2, opening 2, and the editor button stays hidden.
            ScanSession.rooms[1].openings += OpeningDraft("door", 4, 500.0, 800.0)
            val b = send(open())
            assertEquals("Не отправлено: Комната 2, проём 2: стены 4 нет (стены 0..3)", b.text(R.id.sendState))
            assertEquals(View.GONE, b.findViewById<View>(R.id.btnOpenEditor).visibility)
        } finally { server.stop() }
    }

    /**
     * Clicks send, then keeps idling the main looper every 20 ms while the state still reads
     * "sending", for up to 10 s. The background upload posts its result to that looper. After a
     * timeout it returns anyway, and the caller's assertion fails.
     */
    private fun send(a: ResultActivity): ResultActivity {
        a.findViewById<View>(R.id.btnSend).performClick()
        val sending = a.getString(R.string.res_sending)
        val end = System.currentTimeMillis() + 10_000
        while (a.text(R.id.sendState) == sending && System.currentTimeMillis() < end) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
        return a
    }

    @Test fun surveyButtonOpensOrderPage() {
        val a = open()
        a.findViewById<View>(R.id.btnSurvey).performClick()
        assertEquals(Config.URL_ORDER_SURVEY, shadowOf(a).nextStartedActivity.dataString)
    }
}
