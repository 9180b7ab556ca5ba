package ru.lorrevex.scanner.model

import ru.lorrevex.scanner.geom.Pt

/** Одна отсканированная комната: название, тип, внутренняя граница (мм). */
data class RoomDraft(
    val name: String,
    val kind: String,
    val polygon: List<Pt>,                                  // внутренняя граница, мм
    val openings: MutableList<OpeningDraft> = mutableListOf(),
)
