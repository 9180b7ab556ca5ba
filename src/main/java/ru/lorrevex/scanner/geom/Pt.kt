package ru.lorrevex.scanner.geom

/** Точка плана пола, мм: x и y — это x и z мира ARCore. */
data class Pt(val x: Double, val y: Double)
