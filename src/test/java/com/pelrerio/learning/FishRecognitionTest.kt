/*
 * Builds synthetic fish crops pixel by pixel and runs them through
 * FishSpeciesKnowledgeBase.analyzeBoxForFish and FishSpeciesNeuralModel.predict, checking the
 * chosen sub-species, the profile, the confidence margins and the runner-up name. Each crop is a
 * 120×80 bitmap: textured water with an optional elliptic body whose colours come from a lambda. A
 * class taught to one knowledge base is read back by a fresh instance built from the same context,
 * so taught samples outlive the object. The last test feeds five frames through MainActivity's
 * wide-frame callback, which logs one automatic catch, and then five more that fall inside the
 * cooldown.
 */
package com.pelrerio.learning

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelrerio.MainActivity
import com.pelrerio.log.EventFeedback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Fish crops painted pixel by pixel (water, an elliptic body with a scale pattern) through the real analysis path. */
@RunWith(RobolectricTestRunner::class)
class FishRecognitionTest {
    /**
     * Application context from Robolectric, shared by every knowledge base and repository the
     * tests build.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Truncates each channel and clamps it to 0..255, so noise can never push it out of range; for
     * example 222 + 0.5 × 14 = 229.
     */
    private fun rgb(r: Float, g: Float, b: Float) =
        Color.rgb(r.toInt().coerceIn(0, 255), g.toInt().coerceIn(0, 255), b.toInt().coerceIn(0, 255))

    /** hFrac: body height as a share of the crop (0 = plain water); body(dx, dy, noise) with dx, dy in -1..1. */
    private fun crop(hFrac: Float, body: (Float, Float, Float) -> Int): Bitmap {
        // Every crop is 120 wide and 80 high, so dx and dy below are measured against these sizes.
        val w = 120; val h = 80
        val px = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            // Deterministic texture: (x·7 + y·13) mod 11 lies in 0..10, which maps to −0.5..0.5.
            // At x = 1, y = 0 this gives 7 → 0.2.
            val nz = ((x * 7 + y * 13) % 11) / 10f - 0.5f
            // dx is scaled by 40% of the width, so the ellipse spans x ≈ 12..108. dy is scaled by
            // half the body height; with hFrac 0.36 that is 14.4 px, so the rows run ≈ 25.6..54.4.
            // With hFrac 0 this division yields infinity or NaN.
            val dx = (x - w / 2f) / (w * 0.4f); val dy = (y - h / 2f) / (h * hFrac / 2f)
            // The hFrac > 0 guard keeps the infinite or NaN dy of a water-only crop from ever
            // reaching the body lambda.
            px[y * w + x] = if (hFrac > 0f && dx * dx + dy * dy <= 1f) body(dx, dy, nz)
            else rgb(52 + nz * 6, 92 + nz * 6, 96 + nz * 6)
        }
        // setPixels is given a row stride equal to the width, so px is read row-major exactly as
        // it was filled.
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, w, 0, 0, w, h) }
    }

    /** Bright golden-yellow, scaleless: dark-brown back and saddle, bronze belly. */
    private fun golden() = crop(0.36f) { dx, dy, nz ->
        when {
            // Dark brown covers the top part (dy < −0.45) and a vertical saddle band within 0.12
            // of dx = 0.1. Bronze covers the lower part (dy > 0.55). Everything else is bright
            // yellow.
            dy < -0.45f || kotlin.math.abs(dx - 0.1f) < 0.12f -> rgb(70 + nz * 10, 52 + nz * 10, 30f)
            dy > 0.55f -> rgb(130 + nz * 12, 110 + nz * 12, 60f)
            else -> rgb(222 + nz * 14, 202 + nz * 14, 58f)
        }
    }

    /** Bright silver scales with a grey back; tall (0.62) or slender (0.22). */
    private fun silver(hFrac: Float) = crop(hFrac) { _, dy, nz ->
        if (dy < -0.7f) rgb(80 + nz * 20, 88 + nz * 20, 92 + nz * 20) else rgb(200 + nz * 60, 204 + nz * 60, 206 + nz * 60)
    }

    /**
     * first throws if no class has this id, so a renamed id fails the test at once.
     */
    private fun cls(id: String) = FishSpeciesNeuralModel.classes.first { it.id == id }

    /**
     * Both the ids and the display names must be unique across all 23 classes.
     */
    @Test
    fun modelHasTwentyThreeDistinctClasses() {
        assertEquals(23, FishSpeciesNeuralModel.classes.map { it.id }.toSet().size)
        assertEquals(23, FishSpeciesNeuralModel.classes.map { it.displayName }.toSet().size)
    }

    /**
     * The profile passed in is CRUCIAN_CARP, yet the result's species is ALL_ROUND, so the passed
     * profile does not override what the crop shows.
     */
    @Test
    fun goldenLowSheenBodyIsYellowCatfish() {
        val r = FishSpeciesKnowledgeBase(context).analyzeBoxForFish(golden(), false, FishSpeciesProfile.CRUCIAN_CARP)
        assertTrue(r.isFishPresent)
        assertEquals("黄辣丁", r.subSpeciesName)
        assertEquals(FishSpeciesProfile.ALL_ROUND, r.species)
        assertTrue(r.visualFeature.describeTrait().contains("黄辣丁"))
        val p = FishSpeciesNeuralModel.predict(r.visualFeature)
        // The confidence goes into the failure message so a miss shows the actual percentage.
        assertTrue("${p.confidencePct}", p.confidencePct >= 70 && p.confidencePct > p.secondConfidencePct)
        assertEquals(p.secondClass.displayName, r.secondCandidateName)
    }

    @Test
    fun tallSilverBodyIsBreamOrCrucian() {
        val r = FishSpeciesKnowledgeBase(context).analyzeBoxForFish(silver(0.62f), false, FishSpeciesProfile.ALL_ROUND)
        assertTrue(r.isFishPresent)
        assertTrue(r.subSpeciesName, r.subSpeciesName in setOf("鳊鱼", "鲫鱼"))
        assertTrue(r.visualFeature.describeTrait().contains("鳊鱼"))
        val p = FishSpeciesNeuralModel.predict(r.visualFeature)
        assertTrue("${p.confidencePct}", p.confidencePct >= 70 && p.confidencePct > p.secondConfidencePct)
    }

    /**
     * With a slender body (hFrac 0.22), the top two classes must be these two in either order, and
     * the confidence must stay under the 70 that the clear cases reach.
     */
    @Test
    fun slenderSilverBodyIsAmbiguousBetweenTheSlenderSilverClasses() {
        val f = FishSpeciesKnowledgeBase(context).analyzeBoxForFish(silver(0.22f), false, FishSpeciesProfile.ALL_ROUND).visualFeature
        val p = FishSpeciesNeuralModel.predict(f)
        assertEquals(setOf("sharpbelly", "topmouth_culter"), setOf(p.topClass.id, p.secondClass.id))
        assertTrue("${p.confidencePct}", p.confidencePct < 70)
    }

    @Test
    fun plainWaterIsNotAFish() {
        // crop(0f) paints only water, so the body lambda's return value is never used.
        val r = FishSpeciesKnowledgeBase(context).analyzeBoxForFish(crop(0f) { _, _, _ -> 0 }, false, FishSpeciesProfile.ALL_ROUND)
        assertFalse(r.isFishPresent)
        assertFalse(r.triggerAutoCatchNow)
    }

    /**
     * Before teaching, the tall silver crop reads as 鳊鱼. After one learned sample it reads as 鲫鱼
     * with the CRUCIAN_CARP profile, both in the same object and in a new one.
     */
    @Test
    fun taughtClassWinsAndSurvivesANewInstance() {
        val kb = FishSpeciesKnowledgeBase(context)
        assertEquals("鳊鱼", kb.analyzeBoxForFish(silver(0.62f), false, FishSpeciesProfile.ALL_ROUND).subSpeciesName)
        kb.learnCurrentBoxAsClass(silver(0.62f), cls("crucian_carp"))
        assertEquals(1, kb.userLearnedCount)
        for (k in listOf(kb, FishSpeciesKnowledgeBase(context))) {
            val r = k.analyzeBoxForFish(silver(0.62f), false, FishSpeciesProfile.ALL_ROUND)
            assertEquals("鲫鱼", r.subSpeciesName)
            assertEquals(FishSpeciesProfile.CRUCIAN_CARP, r.species)
        }
        // Reloading still counts one sample, so a new instance does not add the sample twice.
        assertEquals(1, FishSpeciesKnowledgeBase(context).userLearnedCount)
        // Another crop keeps the model's own answer.
        assertEquals("黄辣丁", FishSpeciesKnowledgeBase(context).analyzeBoxForFish(golden(), false, FishSpeciesProfile.ALL_ROUND).subSpeciesName)
    }

    @Test
    fun fiveSteadyWideFramesTriggerOneAutoCatchThroughMainActivity() {
        // The knowledge base's 10 s auto-catch cooldown counts from elapsedRealtime 0: start past it, as a device does.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The callback is expected to be set by activity setup; !! fails here if it is not.
        val onWide = activity.cameraManager.onWideFishFrame!!
        assertEquals(0, activity.catchStats.totalCount)
        repeat(5) { onWide(golden()) }
        // Idling the main looper runs the work the frames posted before the counts are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, activity.catchStats.totalCount)
        assertEquals("黄辣丁", activity.catchStats.lastCatchSpecies)
        assertTrue(activity.companionQuoteNotice.orEmpty().contains("自动识鱼"))
        assertEquals(1, activity.eventLogs.count { it.feedback == EventFeedback.VALID_BITE && it.fishNote == "黄辣丁" })
        // Frames 6-10 reach five again, inside the cooldown: no second catch.
        repeat(5) { onWide(golden()) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, activity.catchStats.totalCount)
        // The latest result after the second burst must not ask for a catch, since the cooldown is
        // still running.
        assertFalse(activity.latestFishRecognition!!.triggerAutoCatchNow)
    }
}
