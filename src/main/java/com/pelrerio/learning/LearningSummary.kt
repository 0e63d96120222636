/*
 * Immutable snapshot of two counts plus two text fields, every field required.
 */
package com.pelrerio.learning

data class LearningSummary(
    val totalPositiveBites: Int,
    val totalFalseAlarms: Int,
    val adaptiveScaleText: String,
    val dominantBitePattern: String
)
