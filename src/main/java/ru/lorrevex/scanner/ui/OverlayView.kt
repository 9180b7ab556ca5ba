/*
 * Draws the scan state on top of the camera view. update stores screen points in pixels, wall
 * labels, the aiming flag and the closed flag, then invalidates the view. onDraw repaints from
 * those fields: the polyline, an optional closing edge, point dots, labels at wall midpoints and a
 * centre reticle. All sizes are given in dp and multiplied by display density. The paints are
 * built once at construction.
 */
package ru.lorrevex.scanner.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import ru.lorrevex.scanner.R

/**
 * Scan overlay over the camera: the placed points, the walls between them with their lengths,
 * and a centre mark, accent while a floor point is aimed at, warning colour while not.
 */
class OverlayView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Each FloatArray is read as [x, y] in screen pixels.
     */
    private var points: List<FloatArray> = emptyList()
    private var labels: List<String> = emptyList()
    private var aiming = false
    /**
     * When true and there are at least three points, onDraw also draws the edge from the last
     * point back to the first.
     */
    private var closed = false

    /**
     * Pixels per dp; every size below is scaled by it, so on a density-3 screen the 6 dp dot
     * radius is 18 px.
     */
    private val dp = resources.displayMetrics.density
    private val pointPaint = paint(R.color.lorrevex_accent, Paint.Style.FILL)
    private val linePaint = paint(R.color.lorrevex_accent, Paint.Style.STROKE)
    /**
     * Its colour is reassigned on every onDraw from the aiming flag.
     */
    private val aimPaint = paint(R.color.lorrevex_accent, Paint.Style.STROKE)
    private val labelBg = paint(R.color.lorrevex_surface, Paint.Style.FILL)
    private val labelText = paint(R.color.lorrevex_text, Paint.Style.FILL).apply {
        textSize = 14 * dp
        textAlign = Paint.Align.CENTER
    }
    private val aimOn = colorOf(R.color.lorrevex_accent)
    private val aimOff = colorOf(R.color.lorrevex_warn)

    /** Screen points in pixels ([x, y]), wall labels (label i: point i → i + 1), aim and contour state. */
    fun update(screen: List<FloatArray>, labels: List<String>, aiming: Boolean, closed: Boolean) {
        points = screen
        this.labels = labels
        this.aiming = aiming
        this.closed = closed
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val n = points.size
        // n points give n - 1 open edges, and none for 0 or 1 point.
        for (i in 0 until n - 1) line(canvas, points[i], points[i + 1])
        if (closed && n > 2) line(canvas, points[n - 1], points[0])
        for (p in points) canvas.drawCircle(p[0], p[1], 6 * dp, pointPaint)

        for ((i, text) in labels.withIndex()) {
            // Label i needs point i, so extra labels are dropped. For i = n - 1 the % n below
            // wraps to point 0; with 4 points and 4 labels, label 3 sits on the closing edge.
            if (i >= n || n < 2) break
            val a = points[i]
            val b = points[(i + 1) % n]
            val x = (a[0] + b[0]) / 2
            val y = (a[1] + b[1]) / 2
            val half = labelText.measureText(text) / 2 + 6 * dp
            // The pill runs from 12 dp above to 8 dp below the midpoint and is 6 dp wider than the
            // text on each side; the baseline at +5 dp roughly centres the text.
            canvas.drawRoundRect(x - half, y - 12 * dp, x + half, y + 8 * dp, 6 * dp, 6 * dp, labelBg)
            canvas.drawText(text, x, y + 5 * dp, labelText)
        }

        // Centre mark: a ring with a cross.
        val cx = width / 2f
        val cy = height / 2f
        aimPaint.color = if (aiming) aimOn else aimOff
        canvas.drawCircle(cx, cy, 14 * dp, aimPaint)
        canvas.drawLine(cx - 22 * dp, cy, cx + 22 * dp, cy, aimPaint)
        canvas.drawLine(cx, cy - 22 * dp, cx, cy + 22 * dp, aimPaint)
    }

    private fun line(canvas: Canvas, a: FloatArray, b: FloatArray) = canvas.drawLine(a[0], a[1], b[0], b[1], linePaint)

    private fun colorOf(id: Int) = ContextCompat.getColor(context, id)

    /**
     * Every paint gets a 3 dp stroke, which only affects the STROKE ones.
     */
    private fun paint(colorId: Int, style: Paint.Style) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorOf(colorId)
        this.style = style
        strokeWidth = 3 * dp
    }
}
