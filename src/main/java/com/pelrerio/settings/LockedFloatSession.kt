/*
 * The camera session saved in onPause: zoom and exposure, and, when the float was locked, its box
 * and calibrated baseline so the next start can resume watching at once.
 */
package com.pelrerio.settings

import com.pelrerio.selection.SelectionRect

data class LockedFloatSession(
    val zoomRatio: Float,
    val exposureLevel: Float,
    val selection: SelectionRect? = null,
    val baselineTopY: Float = 0.35f,
    val naturalVariance: Float = 0.015f,
    val baselineColorRatio: Float = 0.5f,
    val baselineExposedHeight: Float = 0.25f,
    val wasLockedOrWatching: Boolean = false
)
