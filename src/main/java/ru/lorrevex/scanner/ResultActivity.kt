/*
 * Displays scanned rooms with total and per-room areas, door and window counts, an accuracy note,
 * and a spinner listing every wall. Rooms come from ScanSession, or else from a CSV polygon in the
 * intent; with neither, the screen closes. A tape-measured length for the chosen wall scales all
 * polygons by one factor, snaps them, marks the plan as verified and rebuilds the wall list and
 * summary. Sending uploads the rooms and that flag on a worker thread and reports the result.
 */
package ru.lorrevex.scanner

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.math.abs
import kotlin.math.roundToInt
import ru.lorrevex.scanner.databinding.ActivityResultBinding
import ru.lorrevex.scanner.geom.Plan
import ru.lorrevex.scanner.geom.Pt
import ru.lorrevex.scanner.model.RoomDraft
import ru.lorrevex.scanner.model.ScanSession
import ru.lorrevex.scanner.net.Uploader

class ResultActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_POLY_CSV = "poly_csv"
    }

    private lateinit var binding: ActivityResultBinding
    private var rooms: MutableList<RoomDraft> = mutableListOf()
    private var verifiedByTape = false
    private var wallRefs: List<WallRef> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityResultBinding.inflate(layoutInflater)
        setContentView(binding.getRoot())   // binding.root is the inner LinearLayout with id root

        // A new list, so reassigning rooms here leaves ScanSession.rooms unchanged.
        rooms = ScanSession.rooms.toMutableList()
        if (rooms.isEmpty()) {
            // Expects "x,y;x,y;..." and needs at least three points to form a room.
            val poly = parseCsvPoly(intent.getStringExtra(EXTRA_POLY_CSV))
            if (poly.size >= 3) rooms.add(RoomDraft(getString(R.string.res_default_room), "living", poly))
        }
        if (rooms.isEmpty()) { Toast.makeText(this, R.string.res_err_empty, Toast.LENGTH_LONG).show(); finish(); return }

        fillWallSpinner()
        refresh()

        binding.btnApplyTape.setOnClickListener { applyTape() }
        binding.btnSend.setOnClickListener { send() }
        binding.btnSurvey.setOnClickListener { openUrl(Config.URL_ORDER_SURVEY) }
    }

    /**
     * Flattens walls of all rooms in spinner order, so selectedItemPosition indexes wallRefs
     * directly.
     */
    private data class WallRef(val roomIndex: Int, val wallIndex: Int, val lengthMm: Double)

    private fun fillWallSpinner() {
        val list = mutableListOf<WallRef>()
        rooms.forEachIndexed { ri, room -> Plan.wallLengths(room.polygon).forEachIndexed { wi, len -> list.add(WallRef(ri, wi, len)) } }
        wallRefs = list
        /**
         * Length is shown in centimetres, rounded: 4012 mm becomes 401.
         */
        val labels = list.map { getString(R.string.res_wall_item2, rooms[it.roomIndex].name, it.wallIndex + 1, (it.lengthMm / 10).roundToInt()) }
        binding.wallSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
    }

    // Tape value is in cm; all rooms are rescaled so the selected wall matches it
    private fun applyTape() {
        val cm = binding.tapeInput.text.toString().trim().toDoubleOrNull()
        // Accepts only 30 to 3000 cm; anything else, or non-numeric text, is rejected.
        if (cm == null || cm < 30 || cm > 3000) { Toast.makeText(this, R.string.res_err_tape, Toast.LENGTH_LONG).show(); return }
        val ref = wallRefs.getOrNull(binding.wallSpinner.selectedItemPosition) ?: return
        val trusted = cm * 10.0
        // Skips near-zero walls so the division below cannot blow up.
        if (ref.lengthMm < 1) return
        // Example: wall scanned at 4000 mm, tape 410 cm gives 4100 / 4000, so k is 1.025 and the
        // toast shows 2.5.
        val k = trusted / ref.lengthMm
        val scaled = Plan.scaleAll(rooms.map { it.polygon }, k)
        rooms = rooms.mapIndexed { ri, r -> r.copy(polygon = Plan.snapToBuildStep(scaled[ri])) }.toMutableList()
        verifiedByTape = true
        val err = abs((k - 1) * 100)
        Toast.makeText(this, getString(R.string.res_tape_applied, "%.1f".format(err)), Toast.LENGTH_LONG).show()
        // Wall lengths changed, so spinner labels are rebuilt along with the summary.
        fillWallSpinner(); refresh()
    }

    private fun refresh() {
        val totalMm2 = rooms.sumOf { Plan.area(it.polygon) }
        // Areas are in mm², divided by 1,000,000 for m²: 12,000,000 becomes 12.0.
        binding.summary.text = getString(R.string.res_summary2, rooms.size, "%.1f".format(totalMm2 / 1_000_000))
        binding.roomsList.text = rooms.joinToString("\n") { r ->
            val a = Plan.area(r.polygon) / 1_000_000
            val d = r.openings.count { it.type == "door" }
            val w = r.openings.count { it.type == "window" }
            val ops = if (d == 0 && w == 0) getString(R.string.res_no_openings) else getString(R.string.res_openings, d, w)
            "• ${r.name} — ${"%.1f".format(a)} м², $ops"
        }
        // The stated error depends only on whether a tape calibration was applied.
        binding.accuracy.text = if (verifiedByTape) getString(R.string.res_acc_good, Config.ERROR_CALIBRATED_CM.roundToInt()) else getString(R.string.res_acc_raw, Config.ERROR_RAW_CM.roundToInt())
    }

    private fun send() {
        // Disabled until the result arrives so a second upload cannot start meanwhile.
        binding.btnSend.isEnabled = false
        binding.sendState.visibility = View.VISIBLE
        binding.sendState.setText(R.string.res_sending)
        // Upload runs off the main thread; UI updates are posted back with runOnUiThread.
        Thread {
            val r = Uploader.send(this, rooms, verifiedByTape)
            runOnUiThread {
                binding.btnSend.isEnabled = true
                if (r.ok) {
                    binding.sendState.text = getString(R.string.res_sent_ok, r.furnitureCount)
                    // The editor button appears only when the result carries a URL.
                    r.editorUrl?.let { url -> binding.btnOpenEditor.visibility = View.VISIBLE; binding.btnOpenEditor.setOnClickListener { openUrl(url) } }
                } else {
                    binding.sendState.text = getString(R.string.res_sent_err, r.error ?: "")
                }
            }
        }.start()
    }

    private fun parseCsvPoly(csv: String?): List<Pt> {
        if (csv.isNullOrBlank()) return emptyList()
        // Pairs with a missing or unparseable coordinate are dropped; fields after the second are
        // ignored.
        return csv.split(";").mapNotNull { p -> val x = p.split(",").getOrNull(0)?.trim()?.toDoubleOrNull(); val y = p.split(",").getOrNull(1)?.trim()?.toDoubleOrNull(); if (x != null && y != null) Pt(x, y) else null }
    }

    private fun openUrl(url: String) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
