package ru.lorrevex.scanner.model

import ru.lorrevex.scanner.geom.Plan

/** Накопитель сессии. Комнаты существуют только в оперативке — в облако уезжают при выгрузке. */
object ScanSession {
    private val mutableRooms = mutableListOf<RoomDraft>()
    val rooms: MutableList<RoomDraft> get() = mutableRooms

    fun clear() = mutableRooms.clear()

    /**
     * Polygons are in mm, so mm² divided by 1,000,000 gives m²; a 3000 × 4000 room gives 12.0.
     */
    fun totalAreaM2(): Double = mutableRooms.sumOf { Plan.area(it.polygon) } / 1_000_000
}
