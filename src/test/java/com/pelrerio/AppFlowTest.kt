/*
 * The watching jobs as the app joins them: frames handed to the callbacks MainActivity registers on
 * CameraManager (the camera's stand-in), and the screen's own controls composed behind the
 * licence gate by the test.
 */
package com.pelrerio

import android.graphics.Bitmap
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.pelrerio.calibration.CalibrationState
import com.pelrerio.camera.CameraManager
import com.pelrerio.camera.DeviceZoomProfile
import com.pelrerio.log.EventFeedback
import com.pelrerio.selection.AppMode
import com.pelrerio.selection.SelectionRect
import com.pelrerio.tracker.VoiceStage
import com.pelrerio.tracker.WatchLevel
import com.pelrerio.ui.theme.PelreRioTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Drives MainActivity under Robolectric by calling the frame callbacks it registers on its
 * CameraManager with SyntheticFrames bitmaps and, where a test needs the controls, by composing
 * the screen through showScreen and clicking nodes. Each test then asserts the activity's public
 * state (appMode, selection, calibrationState, eventLogs, catchStats) or the camera's targets.
 * watchUntilAnnounced is the shared path from search through calibration to a logged alert, and
 * the training and streak tests build on it. Settings and stats are changed before that path or
 * showScreen runs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppFlowTest {
    /**
     * The rule launches MainActivity for each test; act and cam are getters, so they always read
     * the current activity and its camera manager.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val act get() = rule.activity
    private val cam: CameraManager get() = act.cameraManager

    private fun showScreen() {
        // MainActivityContent(act) returns a composable that is invoked here inside the theme;
        // waitForIdle lets composition finish before any node is queried.
        act.setContent { PelreRioTheme { MainActivityContent(act)() } }
        rule.waitForIdle()
    }

    /**
     * With crop's defaults (200 px high, waterline 0.68), top 0.3 puts the tail on rows 60 to 135.
     */
    private fun crop(top: Float, seed: Int): Bitmap = SyntheticFrames.crop(top, seed = seed)

    /** Search → two hits → calibration → watching → a sinking float announced and logged. */
    private fun watchUntilAnnounced() {
        // A single search hit leaves the mode IDLE with no box; the second frame differs only in
        // its noise seed and moves the app to CALIBRATING with a selection.
        cam.onAutoDetectFrame!!(SyntheticFrames.wideFrame(seed = 1), CameraManager.AUTO_DETECT_SEARCH_REGION)
        assertEquals(AppMode.IDLE, act.appMode)
        assertNull(act.selection)
        cam.onAutoDetectFrame!!(SyntheticFrames.wideFrame(seed = 2), CameraManager.AUTO_DETECT_SEARCH_REGION)
        assertEquals(AppMode.CALIBRATING, act.appMode)
        assertNotNull(act.selection)

        var seed = 10
        // Steady crops are fed until calibration ends; the seed cap of 30 limits this to 20
        // frames, so a calibration that never finishes fails the next assertion instead of looping
        // forever.
        while (act.appMode == AppMode.CALIBRATING && seed < 30) cam.onCroppedFrame!!(crop(0.3f, seed++))
        assertEquals(AppMode.WATCHING, act.appMode)
        assertTrue(act.calibrationState is CalibrationState.Calibrated)
        // Ten more frames with the tail unmoved must log nothing.
        repeat(10) { cam.onCroppedFrame!!(crop(0.3f, seed++)) }
        assertTrue(act.eventLogs.isEmpty())

        // The top sinks 0.02 per frame and stops at 0.42: after 6 frames it sits at row 84 instead
        // of 60, so the visible tail shrinks from 76 rows to 52.
        var top = 0.3f
        while (act.eventLogs.isEmpty() && seed < 80) {
            top = minOf(top + 0.02f, 0.42f)
            cam.onCroppedFrame!!(crop(top, seed++))
        }
        val event = act.eventLogs.first()
        assertNotEquals(VoiceStage.NONE, act.edgeAlertStage)
        // The event reason is passed as the failure message, and it must begin with the spoken
        // text of the stage that was announced.
        assertTrue(event.reason, event.reason.startsWith(act.edgeAlertStage.speechText))
        assertNotNull(event.featureVector)
        assertTrue(act.judgeCooldownSec > 0)
    }

    @Test
    fun searchCalibrateWatchAndAnnounceABite() {
        watchUntilAnnounced()
        // Only one event is logged for this sinking.
        assertEquals(1, act.eventLogs.size)
    }

    @Test
    fun trainingButtonsLearnTheLastSecondsAsBiteAndFalseAlarm() {
        // Training is switched on before the screen is composed.
        act.userSettings = act.userSettings.copy(videoTrainingEnabled = true)
        showScreen()
        watchUntilAnnounced()
        val before = act.learningSummary
        rule.waitForIdle()
        // Each training button adds one to its learning counter; eventLogs grows from 1 to 3, so
        // each press also logs an entry, and the head of the list carries the latest feedback.
        rule.onNodeWithText("刚中", substring = true).performClick()
        assertEquals(before.totalPositiveBites + 1, act.learningSummary.totalPositiveBites)
        assertEquals(EventFeedback.VALID_BITE, act.eventLogs.first().feedback)
        rule.onNodeWithText("假口/风浪", substring = true).performClick()
        assertEquals(before.totalFalseAlarms + 1, act.learningSummary.totalFalseAlarms)
        assertEquals(EventFeedback.FALSE_ALARM, act.eventLogs.first().feedback)
        assertEquals(3, act.eventLogs.size)
    }

    @Test
    fun failedCalibrationReturnsToManualOrAutomaticSearch() {
        // Tail-less water, 120×200, used as crops in which calibration cannot succeed.
        val water = SyntheticFrames.toBitmap(SyntheticFrames.water(120, 200, 3), 120, 200)
        val box = SelectionRect(0.4f, 0.3f, 0.55f, 0.55f)
        // After a manual box fails, the app returns to SELECTING with auto scan off; after an
        // automatic box fails it returns to IDLE with auto scan on.
        act.applySelectionRect(box, isAuto = false)
        repeat(16) { cam.onCroppedFrame!!(water) }
        assertTrue(act.calibrationState is CalibrationState.Failed)
        assertEquals(AppMode.SELECTING, act.appMode)
        assertNull(act.selection)
        assertFalse(cam.autoScanWhenUnselected)

        act.applySelectionRect(box, isAuto = true)
        repeat(16) { cam.onCroppedFrame!!(water) }
        assertTrue(act.calibrationState is CalibrationState.Failed)
        assertEquals(AppMode.IDLE, act.appMode)
        assertNull(act.selection)
        assertTrue(cam.autoScanWhenUnselected)
    }

    @Test
    fun aLiftAfterABiteWithNoCatchEndsTheStreakWithTheCompanionOff() {
        // Stats start at 2/2/2 so that a reset of the streak is visible while the total stays.
        act.userSettings = act.userSettings.copy(companionModeEnabled = false)
        act.catchStats = act.catchStats.copy(totalCount = 2, streakCount = 2, maxStreak = 2)
        watchUntilAnnounced()
        val water = SyntheticFrames.toBitmap(SyntheticFrames.water(120, 200, 3), 120, 200)
        // Fifteen water frames turn on the wide fish scan; the next frame, showing the tail again,
        // must zero the streak without counting a catch and persist the stats.
        repeat(15) { cam.onCroppedFrame!!(water) }
        assertTrue(cam.enableWideFishScan)
        cam.onCroppedFrame!!(crop(0.42f, 90))
        assertEquals(0, act.catchStats.streakCount)
        assertEquals(2, act.catchStats.totalCount)
        assertEquals(act.catchStats, act.settingsRepository.loadCatchStats())
    }

    @Test
    fun aDrawnBoxTallerThanTheRecentringRangeKeepsItsTopAndCalibrates() {
        // The box spans 0.1 to 0.85 of the frame; after calibrating on tails at its top, its top
        // and height stay as drawn within 1e-6.
        val box = SelectionRect(0.4f, 0.1f, 0.55f, 0.85f)
        act.applySelectionRect(box, isAuto = false)
        var seed = 10
        while (act.appMode == AppMode.CALIBRATING && seed < 30) cam.onCroppedFrame!!(crop(0.1f, seed++))
        assertEquals(AppMode.WATCHING, act.appMode)
        assertEquals(box.top, act.selection!!.top, 1e-6f)
        assertEquals(box.height, act.selection!!.height, 1e-6f)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h800dp")
    fun catchCounterAddsUndoesAndAnUnconfirmedEventEndsTheStreak() {
        // Two +1 presses make total and streak 2; -1 takes one from both but leaves maxStreak at
        // 2.
        showScreen()
        rule.onNodeWithText("🐟+1").performClick()
        rule.onNodeWithText("🐟+1").performClick()
        assertEquals(2, act.catchStats.totalCount)
        assertEquals(2, act.catchStats.streakCount)
        rule.onNodeWithText("🔥2连竿", substring = true).assertExists()
        rule.onNodeWithText("-1").performClick()
        assertEquals(1, act.catchStats.totalCount)
        assertEquals(1, act.catchStats.streakCount)
        assertEquals(2, act.catchStats.maxStreak)

        // The event is added straight to the manager and copied into eventLogs so the screen lists
        // it; marking it from the log list sets UNCONFIRMED and zeroes the streak.
        act.eventLogManager.addEvent(WatchLevel.STRIKE, "提竿！", -0.08f, 0.9f)
        act.eventLogs = act.eventLogManager.getAll()
        rule.onNodeWithText("记录", substring = true).performClick()
        rule.onAllNodesWithText("空竿", substring = true)[0].performClick()
        assertEquals(1, act.catchStats.totalCount)
        assertEquals(0, act.catchStats.streakCount)
        assertEquals(EventFeedback.UNCONFIRMED, act.eventLogs.first().feedback)
        assertEquals(act.catchStats, act.settingsRepository.loadCatchStats())
    }

    @Test
    fun zoomAndExposureAreClampedSentToTheCameraAndRestartTheSearch() {
        showScreen()
        // The 4x stop exceeds maxUsableZoomRatio 2.5, so both the activity and the camera get 2.5,
        // and the mode changes from SELECTING to IDLE with auto scan on.
        cam.onZoomProfileReady!!(DeviceZoomProfile(maxUsableZoomRatio = 2.5f, quickStops = listOf(1f, 2f, 4f)))
        act.appMode = AppMode.SELECTING
        rule.waitForIdle()
        rule.onNodeWithText("4x").performClick()
        assertEquals(2.5f, act.zoomRatio)
        assertEquals(2.5f, cam.targetZoomRatio)
        assertEquals(AppMode.IDLE, act.appMode)
        assertTrue(cam.autoScanWhenUnselected)

        // Sliders are found by their SetProgress action; the second one drives exposure, and -0.5
        // reaches the activity and camera unchanged.
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(-0.5f) }
        assertEquals(-0.5f, act.exposureLevel)
        assertEquals(-0.5f, cam.targetExposureLevel)
    }
}
