/*
 * Bundles one frame's smoothed tracking output: position, motion, state, watch level, bite
 * probability, voice stage and optional learning features.
 */
package com.pelrerio.tracker

import com.pelrerio.learning.BiteFeatureVector

/**
 * Unless waterlineY is given, it is smoothedTopY plus exposedHeight, clamped to 0..1. For example,
 * 0.7 + 0.4 gives 1.0 rather than 1.1.
 */
data class TrackingResult(
    val smoothedY: Float,
    val smoothedTopY: Float,
    val smoothedX: Float,
    val exposedHeight: Float,
    val confidence: Float,
    val deltaFromBaseline: Float,
    val velocityY: Float,
    val deltaX: Float,
    val backgroundDelta: Float,
    val state: FloatState,
    val watchLevel: WatchLevel,
    val reason: String,
    val activeFrames: Int = 0,
    val costMs: Long = 0L,
    // feature vector for this frame
    val featureVector: BiteFeatureVector? = null,
    val biteProbability: Int = 0,
    val voiceStage: VoiceStage = VoiceStage.NONE,
    val colorShiftFromBaseline: Float = 0f,
    val accelerationY: Float = 0f,
    val nibbleCount: Int = 0,
    val isLeadPredicted: Boolean = false,
    val waterlineY: Float = (smoothedTopY + exposedHeight).coerceIn(0f, 1f),
    val biteStyleLabel: String = "平稳立漂"
)
