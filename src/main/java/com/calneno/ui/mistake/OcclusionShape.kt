package com.calneno.ui.mistake

/** A point on the photo, both coordinates normalized to 0..1 of its width and height. */
data class NormalizedPoint(val x: Double, val y: Double)

/** A shape hiding part of a mistake photo; coordinates are normalized to 0..1. */
sealed interface OcclusionShape {
    data class Rect(val left: Double, val top: Double, val right: Double, val bottom: Double) : OcclusionShape
    data class Ellipse(val centerX: Double, val centerY: Double, val radiusX: Double, val radiusY: Double) : OcclusionShape
    data class Polygon(val points: List<NormalizedPoint>) : OcclusionShape
}
