package ru.lorrevex.scanner.geom

import kotlin.math.atan
import org.junit.Assert.assertEquals
import org.junit.Test

class PlanTest {

    private val rect = listOf(Pt(0.0, 0.0), Pt(4000.0, 0.0), Pt(4000.0, 3000.0), Pt(0.0, 3000.0))
    private val lShape = listOf(
        Pt(0.0, 0.0), Pt(5000.0, 0.0), Pt(5000.0, 2000.0), Pt(2000.0, 2000.0), Pt(2000.0, 4000.0), Pt(0.0, 4000.0),
    )

    @Test
    fun areaIgnoresDirectionAndHandlesConcaveRooms() {
        assertEquals(12e6, Plan.area(rect), 1e-6)
        assertEquals(12e6, Plan.area(rect.reversed()), 1e-6)
        // 5000×2000 + 2000×2000
        assertEquals(14e6, Plan.area(lShape), 1e-6)
    }

    @Test
    fun wallLengthsIncludeClosingWall() {
        val tri = listOf(Pt(0.0, 0.0), Pt(3000.0, 0.0), Pt(3000.0, 4000.0))
        assertEquals(listOf(3000.0, 4000.0, 5000.0), Plan.wallLengths(tri))
    }

    @Test
    fun crookedRectangleSnapsToExactRectangle() {
        // Opposite walls lean opposite ways, so the main direction stays on the axes.
        // Walls through midpoints: y = 13, x = 4001.5, y = 3013, x = -1.5 → grid 10 mm.
        val crooked = listOf(Pt(0.0, 0.0), Pt(4000.0, 26.0), Pt(4003.0, 3000.0), Pt(-3.0, 3026.0))
        assertEquals(
            listOf(Pt(0.0, 10.0), Pt(4000.0, 10.0), Pt(4000.0, 3010.0), Pt(0.0, 3010.0)),
            Plan.snapToBuildStep(Plan.manhattanSnap(crooked)),
        )
        // A kinked bottom wall (+15 mm at its middle) turns into two parallel walls and merges: y = 7.5.
        // Also started at the kink, so the merge goes across the closing wall.
        val kinked = listOf(Pt(0.0, 0.0), Pt(2000.0, 15.0), Pt(4000.0, 0.0), Pt(4000.0, 3000.0), Pt(0.0, 3000.0))
        for (poly in listOf(kinked, kinked.drop(1) + kinked.take(1))) {
            assertEquals(
                listOf(Pt(0.0, 10.0), Pt(4000.0, 10.0), Pt(4000.0, 3000.0), Pt(0.0, 3000.0)),
                Plan.snapToBuildStep(Plan.manhattanSnap(poly)),
            )
        }
        // A sliver whose walls all run one way cannot be squared and is returned as is.
        val sliver = listOf(Pt(0.0, 0.0), Pt(4000.0, 0.0), Pt(2000.0, 100.0))
        assertEquals(sliver, Plan.manhattanSnap(sliver))
    }

    @Test
    fun crookedLShapeKeepsSixRightAngles() {
        val noise = listOf(12 to -8, 3 to 21, -15 to 10, 16 to -6, -10 to 12, -9 to -9)
        val crooked = lShape.zip(noise) { p, (dx, dy) -> Pt(p.x + dx, p.y + dy) }
        val snapped = Plan.manhattanSnap(crooked)
        assertEquals(6, snapped.size)
        assertEquals(0.0, Plan.maxAngleDeviation(snapped), 1e-6)
        assertEquals(14e6, Plan.area(snapped), 0.01 * 14e6)
    }

    @Test
    fun maxAngleDeviationMeasuresCrookedCorner() {
        assertEquals(0.0, Plan.maxAngleDeviation(rect), 1e-9)
        // Corner (4000, 3000) moved 100 mm right: the wall leans by atan(100 / 3000) ≈ 1.909°.
        val crooked = rect.toMutableList().apply { this[2] = Pt(4100.0, 3000.0) }
        assertEquals(Math.toDegrees(atan(100.0 / 3000)), Plan.maxAngleDeviation(crooked), 1e-9)
    }

    @Test
    fun attachToWallPicksNearestWallAndClampsToIt() {
        // Door by the wall x = 4000 (wall 1, runs from y = 0): projections 1000 and 1900.
        val door = Plan.attachToWall(rect, Pt(3990.0, 1000.0), Pt(4020.0, 1900.0))
        assertEquals(1, door.first)
        assertEquals(1450.0, door.second, 1e-9)
        assertEquals(900.0, door.third, 1e-9)
        // Window on wall 2, which runs from (4000, 3000) to (0, 3000): 4100 clamps to the start (0), 3200 → 800.
        val window = Plan.attachToWall(rect, Pt(4100.0, 2990.0), Pt(3200.0, 3010.0))
        assertEquals(2, window.first)
        assertEquals(400.0, window.second, 1e-9)
        assertEquals(800.0, window.third, 1e-9)
    }
}
