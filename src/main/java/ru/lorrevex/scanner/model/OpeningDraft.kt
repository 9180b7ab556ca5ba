package ru.lorrevex.scanner.model

/** Окно или дверь комнаты — позиция по периметру (стена + смещение). */
data class OpeningDraft(
    val type: String,
    val wallIndex: Int,      // 0..n-1 — сегмент границы полигона
    val offsetMm: Double,
    val widthMm: Double,
)
