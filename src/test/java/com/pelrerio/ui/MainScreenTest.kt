/*
 * MainScreen as the app joins it: MainActivity launches behind the licence gate (the stand-in
 * server refuses), then the test composes MainActivityContent for that activity and drives the
 * screen by its texts.
 */
package com.pelrerio.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import com.pelrerio.MainActivity
import com.pelrerio.MainActivityContent
import com.pelrerio.R
import com.pelrerio.SyntheticFrames
import com.pelrerio.learning.FishSpeciesNeuralModel
import com.pelrerio.log.EventFeedback
import com.pelrerio.selection.AppMode
import com.pelrerio.settings.SensitivityPreset
import com.pelrerio.settings.SettingsRepository
import com.pelrerio.tracker.WatchLevel
import com.pelrerio.ui.theme.PelreRioTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics makes views draw real pixels for the magnifier check. The qualifiers fix a
 * 411×891 dp screen, so touch offsets and layout stay the same on every host.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MainScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val act get() = rule.activity

    /**
     * Runs prepare on the UI thread, then replaces the activity's content with
     * MainActivityContent(act)(), which is built and then invoked. waitForIdle lets composition
     * settle before queries.
     */
    private fun showScreen(prepare: MainActivity.() -> Unit = {}) {
        rule.runOnUiThread {
            act.prepare()
            act.setContent { PelreRioTheme { MainActivityContent(act)() } }
        }
        rule.waitForIdle()
    }

    @Test fun opensWithItsStatusText() {
        showScreen()
        assertEquals(AppMode.IDLE, act.appMode)
        rule.onNodeWithText(act.getString(R.string.status_not_calibrated)).assertExists()
        rule.onNodeWithText("▶ 开始看漂").assertExists()
    }

    @Test fun tapWhileSelectingBoxesTheFloatAndCalibrates() {
        showScreen { appMode = AppMode.SELECTING }
        rule.onNodeWithText(act.getString(R.string.status_selecting)).assertExists()
        // A tap at half width and 30% height of the root boxes the float there and moves the mode
        // on to CALIBRATING.
        rule.onRoot().performTouchInput { click(Offset(width / 2f, height * 0.3f)) }
        rule.waitForIdle()
        assertNotNull(act.selection)
        assertEquals(AppMode.CALIBRATING, act.appMode)
    }

    @Test fun startPauseTogglesWatching() {
        showScreen { appMode = AppMode.CALIBRATED }
        rule.onNodeWithText("▶ 开始看漂").performClick()
        assertEquals(AppMode.WATCHING, act.appMode)
        rule.onNodeWithText("⏸ 暂停").performClick()
        assertEquals(AppMode.PAUSED, act.appMode)
    }

    @Test fun settingsPanelSavesSensitivityAndJudgeInterval() {
        showScreen()
        rule.onNodeWithText("⚙️ 设置").performClick()
        rule.onNodeWithText(SensitivityPreset.HIGH.label).performClick()
        // Sets the slider labelled 判定间隔 to 30 through its semantics action, with no dragging.
        rule.onNodeWithContentDescription("判定间隔").performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        rule.onNodeWithText("判定间隔 30 秒").assertExists()
        rule.onNodeWithText("💾 保存").performClick()
        // A new repository must read what the save button stored, and it must equal the settings
        // the activity now holds.
        val saved = SettingsRepository(act).load()
        assertEquals(SensitivityPreset.HIGH, saved.sensitivity)
        assertEquals(30, saved.judgeIntervalSec)
        assertEquals(saved, act.userSettings)
    }

    @Test fun logPanelMarksValidBiteAndCountsTheCatch() {
        showScreen {
            eventLogManager.addEvent(WatchLevel.STRIKE, "测试顿口", -0.05f, 0.9f)
            // eventLogs is refreshed from the manager so the screen shows the new entry, which is
            // why the button reads 记录(1).
            eventLogs = eventLogManager.getAll()
        }
        val before = act.catchStats.totalCount
        rule.onNodeWithText("📋 记录(1)").performClick()
        rule.onNodeWithText("测试顿口").assertExists()
        // Opens the valid-bite menu and then picks a species, which adds one catch and marks the
        // first log entry.
        rule.onNodeWithText("✅ 中鱼 ▾").performClick()
        rule.onNodeWithText("鲫鱼").performClick()
        rule.waitForIdle()
        assertEquals(before + 1, act.catchStats.totalCount)
        assertEquals(EventFeedback.VALID_BITE, act.eventLogs.first().feedback)
        rule.onNodeWithText("【${EventFeedback.VALID_BITE.label}·鲫鱼】").assertExists()
    }

    @Test fun fishPanelTeachesTheCropAsAClass() {
        // Feeds a painted crop through the frame callback before composing, so the fish panel has
        // a crop to teach from.
        showScreen { cameraManager.onCroppedFrame!!.invoke(SyntheticFrames.crop(0.25f)) }
        val before = act.fishUserLearnedCount
        rule.onNodeWithText("📸识鱼").performClick()
        rule.onNodeWithText(FishSpeciesNeuralModel.classes.first().displayName).performClick()
        rule.waitForIdle()
        assertEquals(before + 1, act.fishUserLearnedCount)
    }

    /** The painted float crop goes through the app's frame callback; its enhanced image fills the magnifier. */
    @Test fun magnifierDrawsTheEnhancedCrop() {
        showScreen { cameraManager.onCroppedFrame!!.invoke(SyntheticFrames.crop(0.25f)) }
        val node = rule.onNodeWithContentDescription(act.getString(R.string.magnifier_desc)).fetchSemanticsNode()
        // Window bounds of the magnifier, used to sample only its pixels from the screenshot.
        val b = node.layoutInfo.coordinates.boundsInWindow()
        var bright = 0; var red = 0
        // Redraws the decor view into a bitmap until the content shows or 10 s pass. Every second
        // pixel in each direction is sampled: bright means an RGB sum over 150, red means red
        // exceeding green by more than 80.
        rule.waitUntil(10_000) {
            val root = act.window.decorView
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            bright = 0; red = 0
            for (y in b.top.toInt() until b.bottom.toInt() step 2) for (x in b.left.toInt() until b.right.toInt() step 2) {
                val c = shot.getPixel(x, y)
                if (Color.red(c) + Color.green(c) + Color.blue(c) > 150) bright++
                if (Color.red(c) > Color.green(c) + 80) red++
            }
            bright > 200 && red > 5
        }
        // Repeats the condition with both counts in the message, so a timeout shows how close the
        // frame came.
        assertTrue("bright=$bright red=$red", bright > 200 && red > 5)
    }
}
