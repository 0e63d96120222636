/*
 * Bundles per-detection adjustments; the defaults are neutral: scale one, no suppression, no hint,
 * zero similarity.
 */
package com.pelrerio.learning

data class LearningAdjustment(
    val thresholdScale: Float = 1f,
    val suppressAsFalseAlarm: Boolean = false,
    val patternHint: String? = null,
    val matchedPositiveSimilarity: Float = 0f
)
