package ru.lorrevex.scanner.geom

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/** Геометрия плана. Все координаты и длины — в миллиметрах, контуры замкнуты. */
object Plan {
    /** Шаг строительной сетки, мм: длины показываем в целых сантиметрах. */
    private const val BUILD_STEP = 10.0

    /** Стена контура, выровненная по главному направлению: вдоль U или вдоль V. */
    private data class Line(val alongU: Boolean, val offset: Double, val length: Double)

    /** Метры ARCore (x, z) → миллиметры плана. */
    fun fromMeters(x: Float, z: Float): Pt = Pt(x * 1000.0, z * 1000.0)

    /** Площадь, мм², при любом направлении обхода (формула шнурования). */
    fun area(poly: List<Pt>): Double = abs(poly.indices.sumOf { i ->
        val a = poly[i]; val b = poly[(i + 1) % poly.size]
        a.x * b.y - b.x * a.y
    }) / 2

    /** Длины стен: стена i идёт от точки i к точке i+1, последняя — обратно к первой. */
    fun wallLengths(poly: List<Pt>): List<Double> =
        poly.indices.map { dist(poly[it], poly[(it + 1) % poly.size]) }

    /** Все точки всех комнат, умноженные на k (поправка по рулетке). */
    fun scaleAll(polys: List<List<Pt>>, k: Double): List<List<Pt>> =
        polys.map { poly -> poly.map { Pt(it.x * k, it.y * k) } }

    /** Координаты, округлённые к шагу строительной сетки. */
    fun snapToBuildStep(poly: List<Pt>): List<Pt> =
        poly.map { Pt(Math.round(it.x / BUILD_STEP) * BUILD_STEP, Math.round(it.y / BUILD_STEP) * BUILD_STEP) }

    /**
     * Выравниваем контур к прямым углам: каждая стена поворачивается вокруг своей середины к
     * ближайшему из двух главных направлений, углы строятся заново на пересечениях соседних стен.
     * Соседние стены, ставшие параллельными, сливаются в одну. Меньше трёх стен — контур как есть.
     */
    fun manhattanSnap(poly: List<Pt>): List<Pt> {
        val walls = poly.indices.map { poly[it] to poly[(it + 1) % poly.size] }
            .filter { (a, b) -> dist(a, b) > 0 }  // у стены нулевой длины нет направления
        // Главное направление: углы стен по модулю 90° усредняем с весом длины через 4θ.
        var s = 0.0
        var c = 0.0
        for ((a, b) in walls) {
            val t = atan2(b.y - a.y, b.x - a.x)
            s += dist(a, b) * sin(4 * t)
            c += dist(a, b) * cos(4 * t)
        }
        val phi = atan2(s, c) / 4
        val ux = cos(phi); val uy = sin(phi)  // U = (ux, uy), V = (-uy, ux)
        val lines = mutableListOf<Line>()
        for ((a, b) in walls) {
            val dx = b.x - a.x; val dy = b.y - a.y
            val alongU = abs(dx * ux + dy * uy) >= abs(dy * ux - dx * uy)
            val mx = (a.x + b.x) / 2; val my = (a.y + b.y) / 2
            // Прямая вдоль U задаётся координатой v середины, вдоль V — координатой u.
            val line = Line(alongU, if (alongU) my * ux - mx * uy else mx * ux + my * uy, dist(a, b))
            val last = lines.lastOrNull()
            if (last?.alongU == alongU) lines[lines.lastIndex] = join(last, line) else lines.add(line)
        }
        while (lines.size > 1 && lines.first().alongU == lines.last().alongU) {
            lines[0] = join(lines.removeAt(lines.lastIndex), lines[0])
        }
        if (lines.size < 3) return poly
        // Угол i — пересечение стены i-1 и стены i (они перпендикулярны).
        return lines.indices.map { i ->
            val p = lines[(i + lines.size - 1) % lines.size]; val q = lines[i]
            val u = if (p.alongU) q.offset else p.offset
            val v = if (p.alongU) p.offset else q.offset
            Pt(u * ux - v * uy, u * uy + v * ux)
        }
    }

    /** Наибольшее отклонение угла между соседними стенами от кратного 90°, градусы. */
    fun maxAngleDeviation(poly: List<Pt>): Double = poly.indices.maxOf { i ->
        val o = poly[i]; val a = poly[(i + poly.size - 1) % poly.size]; val b = poly[(i + 1) % poly.size]
        val ax = a.x - o.x; val ay = a.y - o.y; val bx = b.x - o.x; val by = b.y - o.y
        val deg = Math.toDegrees(atan2(abs(ax * by - ay * bx), ax * bx + ay * by)) % 90
        min(deg, 90 - deg)
    }

    /**
     * Привязка проёма к ближайшей стене (по середине между p1 и p2).
     * Возвращает (индекс стены, смещение центра от начала стены, ширина) — мм.
     */
    fun attachToWall(poly: List<Pt>, p1: Pt, p2: Pt): Triple<Int, Double, Double> {
        val mid = Pt((p1.x + p2.x) / 2, (p1.y + p2.y) / 2)
        val wall = poly.indices.minBy { i ->
            val a = poly[i]; val b = poly[(i + 1) % poly.size]; val f = fraction(mid, a, b)
            dist(mid, Pt(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f))
        }
        val a = poly[wall]; val b = poly[(wall + 1) % poly.size]; val len = dist(a, b)
        val t1 = fraction(p1, a, b) * len
        val t2 = fraction(p2, a, b) * len
        return Triple(wall, (t1 + t2) / 2, abs(t1 - t2))
    }

    private fun dist(a: Pt, b: Pt): Double = hypot(b.x - a.x, b.y - a.y)

    /** Проекция p на отрезок ab как доля его длины, зажатая в [0, 1]. */
    private fun fraction(p: Pt, a: Pt, b: Pt): Double {
        val dx = b.x - a.x; val dy = b.y - a.y
        return (((p.x - a.x) * dx + (p.y - a.y) * dy) / (dx * dx + dy * dy)).coerceIn(0.0, 1.0)
    }

    /** Две параллельные соседние стены → одна, по средневзвешенной по длине прямой. */
    private fun join(p: Line, q: Line): Line =
        Line(p.alongU, (p.offset * p.length + q.offset * q.length) / (p.length + q.length), p.length + q.length)
}
