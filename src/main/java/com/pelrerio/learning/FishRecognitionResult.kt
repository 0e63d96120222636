package com.pelrerio.learning

/**
 * Only secondCandidateName and triggerAutoCatchNow have defaults, so callers must supply every
 * other field; copy() changes single fields.
 */
data class FishRecognitionResult(
    val isFishPresent: Boolean,
    val species: FishSpeciesProfile,
    val subSpeciesName: String,
    val confidencePct: Int,
    val secondCandidateName: String = "",
    val visualFeature: FishVisualFeature,
    val triggerAutoCatchNow: Boolean = false
)
