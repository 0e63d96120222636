/*
 * FloatTracker on synthetic frames: finding the tail in a crop and in a wide frame, judging calm,
 * sinking and rising sequences, and a learned false alarm suppressing its own pattern.
 */
package com.pelrerio.tracker

import com.pelrerio.SyntheticFrames
import com.pelrerio.learning.BiteLearningEngine
import com.pelrerio.learning.FishSpeciesProfile
import com.pelrerio.selection.SelectionRect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FloatTrackerTest {
    /**
     * Lazy and per test instance; learnedFalseAlarmSuppressesItsPattern relies on feedback
     * recorded between its two runs staying in this one engine.
     */
    private val engine by lazy { BiteLearningEngine(RuntimeEnvironment.getApplication()) }

    /** Tail tops per frame (waterline fixed) through detect and computeState, baseline = frame 0. */
    private fun run(tops: List<Float>): List<TrackingResult> {
        val tracker = FloatTracker()
        val base = tracker.detect(SyntheticFrames.crop(tops[0]), false)
        return tops.mapIndexed { i, top ->
            tracker.computeState(
                detected = tracker.detect(SyntheticFrames.crop(top, seed = i), false),
                baselineTopY = base.y, naturalVariance = 0.008f, baselineColorRatio = base.redGreenRatio,
                baselineExposedHeight = base.exposedHeight, nightModeEnabled = false, sensitivityMultiplier = 1f,
                antiWaveEnabled = false, targetSpecies = FishSpeciesProfile.ALL_ROUND,
                selfLearningEnabled = true, learningEngine = engine
            )
        }
    }

    /**
     * A calm frame holds the tail top at 0.3 of the crop height.
     */
    private fun calm(n: Int) = List(n) { 0.3f }

    @Test
    fun detectFindsTailTopAndNothingOnPlainWater() {
        val d = FloatTracker().detect(SyntheticFrames.crop(0.3f), false)
        assertTrue(d.isValid)
        // topY and centerX are fractions of the crop, each matched within 0.03.
        assertEquals(0.3f, d.topY, 0.03f)
        assertEquals(0.5f, d.centerX, 0.03f)
        val water = SyntheticFrames.toBitmap(SyntheticFrames.water(120, 200), 120, 200)
        assertFalse(FloatTracker().detect(water, false).isValid)
    }

    @Test
    fun autoDetectBoxesTheTailInAWideFrame() {
        // The tail is expected 62% across and 35% down the region: x = 0.08 + 0.62 × 0.84 ≈ 0.601
        // and y = 0.08 + 0.35 × 0.65 ≈ 0.308. The box must enclose that point.
        val region = SelectionRect(0.08f, 0.08f, 0.92f, 0.73f)
        val box = FloatTracker().autoDetectFloatRect(SyntheticFrames.wideFrame(0.62f), region, nightModeEnabled = false)
        assertNotNull(box)
        val cx = region.left + 0.62f * region.width
        val top = region.top + 0.35f * region.height
        assertTrue("$box", box!!.left < cx && cx < box.right && box.top < top && top < box.bottom)
        // A wide frame with no tail must give no box.
        assertNull(FloatTracker().autoDetectFloatRect(SyntheticFrames.wideFrame(null), region, nightModeEnabled = false))
    }

    @Test
    fun calmStaysQuietSinkStrikesRiseBites() {
        assertTrue(run(calm(30)).all { it.voiceStage == VoiceStage.NONE && it.watchLevel == WatchLevel.NORMAL })
        // The top moves down from 0.32 to 0.42 in 0.02 steps and holds there. deltaFromBaseline
        // ends negative, so a lower tail gives a negative delta.
        val sink = run(calm(10) + (1..6).map { 0.3f + 0.02f * it } + List(10) { 0.42f })
        assertTrue(sink.any { it.voiceStage == VoiceStage.STRIKE_NOW })
        assertTrue(sink.last().deltaFromBaseline < 0f && sink.last().state == FloatState.SINKING)
        // The top rises from 0.285 to 0.24 and holds, giving a positive delta. The stage is
        // compared by enum order, so BITE_DETECTED or any later stage passes.
        val rise = run(calm(10) + (1..4).map { 0.3f - 0.015f * it } + List(10) { 0.24f })
        assertTrue(rise.any { it.voiceStage >= VoiceStage.BITE_DETECTED })
        assertTrue(rise.last().deltaFromBaseline > 0f)
    }

    @Test
    fun learnedFalseAlarmSuppressesItsPattern() {
        // 22 frames: 10 calm, a dip to 0.36, a rise to 0.27, then 6 calm.
        val bump = calm(10) + listOf(0.33f, 0.36f, 0.33f, 0.3f, 0.27f, 0.3f) + calm(6)
        val first = run(bump)
        // k is the frame with the highest bite probability; it must have raised some stage.
        val k = first.indices.maxBy { first[it].biteProbability }
        assertTrue(first[k].voiceStage != VoiceStage.NONE)
        // Marking that frame's feature vector as a false alarm must silence the same frame when
        // the identical sequence is replayed.
        engine.recordFeedback(first[k].featureVector, false, FishSpeciesProfile.ALL_ROUND)
        assertEquals(VoiceStage.NONE, run(bump)[k].voiceStage)
    }
}
