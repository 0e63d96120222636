/*
 * Checks persistence of settings, daily catch stats and the locked float session. Each assertion
 * reads back through a new SettingsRepository on the same context, so values must survive beyond
 * one object. The judge interval is clamped to 4..600 on the way through. Catch stats saved under
 * another day load as zeros. A locked session saved up front puts a newly launched MainActivity
 * straight into WATCHING with its zoom, exposure, box and calibration; pausing writes it back, and
 * pausing with no box leaves a session that restores to IDLE.
 */
package com.pelrerio.settings

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelrerio.MainActivity
import com.pelrerio.calibration.CalibrationData
import com.pelrerio.calibration.CalibrationState
import com.pelrerio.learning.FishSpeciesProfile
import com.pelrerio.selection.AppMode
import com.pelrerio.selection.SelectionRect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionAndSettingsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun settingsRoundTripAndClampTheJudgeInterval() {
        val repo = SettingsRepository(context)
        val changed = UserSettings(
            targetSpecies = FishSpeciesProfile.TILAPIA_FAST, voiceStyle = VoiceStylePack.SONAR_BEEP,
            sensitivity = SensitivityPreset.HIGH, powerSaveEnabled = true, judgeIntervalSec = 42,
            quietVoiceMode = true, autoFramingEnabled = false
        )
        repo.save(changed)
        // A second repository reads the same values, so save persisted them beyond the first
        // object.
        assertEquals(changed, SettingsRepository(context).load())
        repo.save(changed.copy(judgeIntervalSec = 1000))
        // 1000 comes back as 600 and 1 comes back as 4: the stored interval is clamped to 4..600.
        assertEquals(600, repo.load().judgeIntervalSec)
        repo.save(changed.copy(judgeIntervalSec = 1))
        assertEquals(4, repo.load().judgeIntervalSec)
    }

    @Test
    fun catchStatsOfAnotherDayStartAtZero() {
        val repo = SettingsRepository(context)
        // Stats saved under a past day key load with zero total and streak.
        repo.saveCatchStats(CatchCounterStats(dateKey = "2001-01-01", totalCount = 9, streakCount = 3, maxStreak = 4))
        val loaded = repo.loadCatchStats()
        assertEquals(0, loaded.totalCount)
        assertEquals(0, loaded.streakCount)
        // The loaded copy keeps the current day key, so these values round-trip unchanged.
        repo.saveCatchStats(loaded.copy(totalCount = 2, streakCount = 2, maxStreak = 2, lastCatchSpecies = "鲫鱼"))
        assertEquals(loaded.copy(totalCount = 2, streakCount = 2, maxStreak = 2, lastCatchSpecies = "鲫鱼"), repo.loadCatchStats())
    }

    @Test
    fun lockedSessionIsRestoredIntoWatchingAndSavedAgainOnPause() {
        val box = SelectionRect(0.3f, 0.2f, 0.5f, 0.5f)
        val cal = CalibrationData(box, 0.4f, 0.02f, 0.6f, 0.3f, timestamp = 1L)
        // Zoom 2.5, exposure 0.4, the box and its calibration, flagged as locked or watching, are
        // saved before the activity exists so that its start restores them.
        SettingsRepository(context).saveLockedSession(2.5f, 0.4f, box, cal, wasLockedOrWatching = true)

        // setup() drives create, start and resume, so the restore has already run when the fields
        // are read.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(AppMode.WATCHING, activity.appMode)
        assertEquals(box, activity.selection)
        assertEquals(2.5f, activity.zoomRatio)
        assertEquals(0.4f, activity.exposureLevel)
        val restored = (activity.calibrationState as CalibrationState.Calibrated).data
        // Only the timestamp may differ, since the restored calibration carries its own time.
        assertEquals(cal.copy(timestamp = restored.timestamp), restored)
        assertEquals(2.5f, activity.cameraManager.targetZoomRatio)
        assertFalse(activity.cameraManager.isFastPhase)

        // Exposure −2 is saved as −1, so a value below −1 does not reach storage unchanged.
        activity.zoomRatio = 3f
        activity.exposureLevel = -2f
        controller.pause()
        val saved = SettingsRepository(context).loadLockedSession()
        assertTrue(saved.wasLockedOrWatching)
        // The calibration's four numbers are written as flat fields next to zoom, exposure and
        // box.
        assertEquals(LockedFloatSession(3f, -1f, box, 0.4f, 0.02f, 0.6f, 0.3f, true), saved)

        // Without a box the next start only keeps zoom and exposure.
        controller.resume()
        // Clearing the box before the next pause makes the saved session unlocked and box-free,
        // and a fresh activity then starts IDLE.
        activity.selection = null
        controller.pause()
        val unlocked = SettingsRepository(context).loadLockedSession()
        assertFalse(unlocked.wasLockedOrWatching)
        assertNull(unlocked.selection)
        assertEquals(AppMode.IDLE, Robolectric.buildActivity(MainActivity::class.java).setup().get().appMode)
    }
}
