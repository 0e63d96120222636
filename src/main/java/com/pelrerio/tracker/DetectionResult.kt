/*
 * Holds one frame's detected float measurements. y blends the top and center positions, and
 * isValid gates on confidence.
 */
package com.pelrerio.tracker

data class DetectionResult(
    val topY: Float,
    val centerY: Float,
    val bottomY: Float,
    val centerX: Float,
    val exposedHeight: Float,
    val confidence: Float,
    val backgroundDelta: Float = 0f,
    val redGreenRatio: Float = 0.5f,
    val bgLuma: Float = 0.5f,
    val bgColorRatio: Float = 0.5f,
    val sharpness: Float = -1f,
    val rippleEnergy: Float = 0f,
    val costMs: Long = 0L,        // detection time cost
    val waterlineY: Float = bottomY
) {
    /**
     * The top position dominates: topY 0.2 and centerY 0.5 give 0.184 + 0.04 = 0.224.
     */
    val y: Float
        get() = topY * 0.92f + centerY * 0.08f

    val isValid: Boolean
        get() = confidence >= 0.14f
}
