/*
 * Bite sensitivity choices. multiplier is the gain FloatTracker.computeState applies to the
 * float's motion before judging it: above 1 catches lighter bites, below 1 filters more noise.
 */
package com.pelrerio.settings

enum class SensitivityPreset(val label: String, val multiplier: Float) {
    LOW("低 · 防误报", 0.8f),
    MEDIUM("中 · 标准", 1.0f),
    HIGH("高 · 抓轻口", 1.25f)
}
