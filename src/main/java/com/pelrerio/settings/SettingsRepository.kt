/*
 * Persists three groups of state in one private SharedPreferences store: the user settings
 * mirrored by UserSettings, a per-day catch counter, and a locked camera session with an optional
 * selection rectangle and calibration values. Each group has a load and save pair, and every save
 * batches its keys into one editor and finishes with apply, so a load right after a save in the
 * same process already sees the new values. Loads clamp numbers to fixed ranges and fall back to
 * defaults for missing or unreadable entries. Catch stats are only trusted while their stored date
 * is today.
 */
package com.pelrerio.settings

import android.content.Context
import android.content.SharedPreferences
import com.pelrerio.calibration.CalibrationData
import com.pelrerio.learning.FishSpeciesProfile
import com.pelrerio.selection.SelectionRect
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SettingsRepository(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Each default here matches the UserSettings constructor default, so a fresh install loads the
     * same object as UserSettings(); change both together. The judge interval is clamped to
     * 4..600, so a stored 2 loads as 4 and a stored 1000 loads as 600.
     */
    fun load(): UserSettings = UserSettings(
        targetSpecies = enumValueOrDefault(
            prefs.getString(KEY_TARGET_SPECIES, FishSpeciesProfile.ALL_ROUND.name),
            FishSpeciesProfile.ALL_ROUND
        ),
        voiceStyle = enumValueOrDefault(
            prefs.getString(KEY_VOICE_STYLE, VoiceStylePack.SWEET_SISTER.name),
            VoiceStylePack.SWEET_SISTER
        ),
        companionModeEnabled = prefs.getBoolean(KEY_COMPANION_MODE, true),
        nightDimScreenEnabled = prefs.getBoolean(KEY_NIGHT_DIM_SCREEN, false),
        nightColorChangeEnabled = prefs.getBoolean(KEY_NIGHT_COLOR_CHANGE, false),
        selfLearningEnabled = prefs.getBoolean(KEY_SELF_LEARNING, true),
        videoTrainingEnabled = prefs.getBoolean(KEY_VIDEO_TRAINING, false),
        sensitivity = enumValueOrDefault(
            prefs.getString(KEY_SENSITIVITY, SensitivityPreset.MEDIUM.name),
            SensitivityPreset.MEDIUM
        ),
        antiWaveEnabled = prefs.getBoolean(KEY_ANTI_WAVE, false),
        powerSaveEnabled = prefs.getBoolean(KEY_POWER_SAVE, false),
        colorAlertEnabled = prefs.getBoolean(KEY_COLOR_ALERT, true),
        showMagnifierView = prefs.getBoolean(KEY_SHOW_MAGNIFIER, true),
        vibrationEnabled = prefs.getBoolean(KEY_VIBRATION, true),
        showDebugPanel = prefs.getBoolean(KEY_SHOW_DEBUG, false),
        judgeIntervalSec = prefs.getInt(KEY_JUDGE_INTERVAL, 15).coerceIn(4, 600),
        quietVoiceMode = prefs.getBoolean(KEY_QUIET_VOICE_MODE, false),
        autoFramingEnabled = prefs.getBoolean(KEY_AUTO_FRAMING, true)
    )

    /**
     * Enums are stored by name, so renaming an enum constant makes the old stored value unreadable
     * and load falls back to its default. The interval is clamped to the same 4..600 range that
     * load applies.
     */
    fun save(settings: UserSettings) {
        prefs.edit()
            .putString(KEY_TARGET_SPECIES, settings.targetSpecies.name)
            .putString(KEY_VOICE_STYLE, settings.voiceStyle.name)
            .putBoolean(KEY_COMPANION_MODE, settings.companionModeEnabled)
            .putBoolean(KEY_NIGHT_DIM_SCREEN, settings.nightDimScreenEnabled)
            .putBoolean(KEY_NIGHT_COLOR_CHANGE, settings.nightColorChangeEnabled)
            .putBoolean(KEY_SELF_LEARNING, settings.selfLearningEnabled)
            .putBoolean(KEY_VIDEO_TRAINING, settings.videoTrainingEnabled)
            .putString(KEY_SENSITIVITY, settings.sensitivity.name)
            .putBoolean(KEY_ANTI_WAVE, settings.antiWaveEnabled)
            .putBoolean(KEY_POWER_SAVE, settings.powerSaveEnabled)
            .putBoolean(KEY_COLOR_ALERT, settings.colorAlertEnabled)
            .putBoolean(KEY_SHOW_MAGNIFIER, settings.showMagnifierView)
            .putBoolean(KEY_VIBRATION, settings.vibrationEnabled)
            .putBoolean(KEY_SHOW_DEBUG, settings.showDebugPanel)
            .putInt(KEY_JUDGE_INTERVAL, settings.judgeIntervalSec.coerceIn(4, 600))
            .putBoolean(KEY_QUIET_VOICE_MODE, settings.quietVoiceMode)
            .putBoolean(KEY_AUTO_FRAMING, settings.autoFramingEnabled)
            .apply()
    }

    fun loadCatchStats(): CatchCounterStats {
        // The day key comes from the current clock, so the counters belong to one calendar day and
        // the first load on a new day starts at zero.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val savedDate = prefs.getString(KEY_CATCH_DATE, "") ?: ""
        // A missing date, read as an empty string, or any date other than today gives zeroed stats
        // for today. The old counters are not erased here; they stay stored until the next
        // saveCatchStats overwrites them.
        if (savedDate != today) {
            return CatchCounterStats(dateKey = today)
        }
        // Negative stored counts are raised to zero, and the last species falls back to "综合" when
        // absent.
        return CatchCounterStats(
            dateKey = today,
            totalCount = prefs.getInt(KEY_CATCH_TOTAL, 0).coerceAtLeast(0),
            streakCount = prefs.getInt(KEY_CATCH_STREAK, 0).coerceAtLeast(0),
            maxStreak = prefs.getInt(KEY_CATCH_MAX_STREAK, 0).coerceAtLeast(0),
            lastCatchTimeText = prefs.getString(KEY_CATCH_LAST_TIME, "") ?: "",
            lastCatchSpecies = prefs.getString(KEY_CATCH_LAST_SPECIES, "综合") ?: "综合"
        )
    }

    /**
     * Values are written as given, with no clamping; loadCatchStats reads them back only while
     * dateKey equals today's date in yyyy-MM-dd form.
     */
    fun saveCatchStats(stats: CatchCounterStats) {
        prefs.edit()
            .putString(KEY_CATCH_DATE, stats.dateKey)
            .putInt(KEY_CATCH_TOTAL, stats.totalCount)
            .putInt(KEY_CATCH_STREAK, stats.streakCount)
            .putInt(KEY_CATCH_MAX_STREAK, stats.maxStreak)
            .putString(KEY_CATCH_LAST_TIME, stats.lastCatchTimeText)
            .putString(KEY_CATCH_LAST_SPECIES, stats.lastCatchSpecies)
            .apply()
    }

    /**
     * Zoom is clamped to 0.5..20 and exposure to -1..1 before storage, the same ranges that
     * loadLockedSession applies.
     */
    fun saveLockedSession(
        zoomRatio: Float,
        exposureLevel: Float,
        selection: SelectionRect?,
        calibrationData: CalibrationData?,
        wasLockedOrWatching: Boolean
    ) {
        // The session is marked active only when the caller was locked or watching and a selection
        // exists, because loadLockedSession rebuilds the rectangle and calibration only for an
        // active session.
        val editor = prefs.edit()
            .putFloat(KEY_LOCKED_ZOOM_RATIO, zoomRatio.coerceIn(0.5f, 20f))
            .putFloat(KEY_LOCKED_EXPOSURE, exposureLevel.coerceIn(-1f, 1f))
            .putBoolean(KEY_LOCKED_ACTIVE, wasLockedOrWatching && selection != null)
        // With a null selection the rectangle keys from an earlier save are left in place, but the
        // active flag written above is false, so load ignores them.
        if (selection != null) {
            editor.putFloat(KEY_LOCKED_SEL_L, selection.left)
                .putFloat(KEY_LOCKED_SEL_T, selection.top)
                .putFloat(KEY_LOCKED_SEL_R, selection.right)
                .putFloat(KEY_LOCKED_SEL_B, selection.bottom)
        }
        if (calibrationData != null) {
            editor.putFloat(KEY_LOCKED_CAL_TOP_Y, calibrationData.baselineTopY)
                .putFloat(KEY_LOCKED_CAL_VAR, calibrationData.naturalVariance)
                .putFloat(KEY_LOCKED_CAL_COLOR, calibrationData.baselineColorRatio)
                .putFloat(KEY_LOCKED_CAL_HEIGHT, calibrationData.baselineExposedHeight)
        }
        // One apply writes every key of the session together.
        editor.apply()
    }

    fun loadLockedSession(): LockedFloatSession {
        val active = prefs.getBoolean(KEY_LOCKED_ACTIVE, false)
        // The legacy value matters only when the ratio key has never been written.
        val legacyZoomLinear = prefs.getFloat(KEY_LOCKED_ZOOM_LEGACY, 0f).coerceIn(0f, 1f)
        // With the ratio key absent, a legacy 0.5 maps to 1 + 0.5 * 3 = 2.5x. With neither key
        // stored, the legacy value reads as 0 and the zoom is 1x.
        val zoom = if (prefs.contains(KEY_LOCKED_ZOOM_RATIO)) {
            prefs.getFloat(KEY_LOCKED_ZOOM_RATIO, 1f).coerceIn(0.5f, 20f)
        } else {
            // Map the legacy linear 0..1 zoom value onto a 1x..4x ratio
            1f + legacyZoomLinear * 3f
        }
        val exposure = prefs.getFloat(KEY_LOCKED_EXPOSURE, 0f).coerceIn(-1f, 1f)
        // An inactive session still restores zoom and exposure, but wasLockedOrWatching is false.
        if (!active) {
            return LockedFloatSession(
                zoom,
                exposure,
                wasLockedOrWatching = false
            )
        }
        // The -1 default marks a missing coordinate.
        val l = prefs.getFloat(KEY_LOCKED_SEL_L, -1f)
        val t = prefs.getFloat(KEY_LOCKED_SEL_T, -1f)
        val r = prefs.getFloat(KEY_LOCKED_SEL_R, -1f)
        val b = prefs.getFloat(KEY_LOCKED_SEL_B, -1f)
        // A rectangle is rebuilt only if left is non-negative and right and bottom exceed left and
        // top. For example, (0.2, 0.3, 0.6, 0.7) passes, while missing keys give left = -1 and a
        // null rectangle.
        val rect = if (l >= 0f && r > l && b > t) {
            SelectionRect(l, t, r, b).normalize()
        } else {
            null
        }
        // Each calibration value is clamped to its own range, with a default when missing.
        // wasLockedOrWatching depends only on a valid rectangle, so it can be true even when no
        // calibration keys were ever written.
        return LockedFloatSession(
            zoom,
            exposure,
            rect,
            prefs.getFloat(KEY_LOCKED_CAL_TOP_Y, 0.35f).coerceIn(0.1f, 0.88f),
            prefs.getFloat(KEY_LOCKED_CAL_VAR, 0.015f).coerceIn(0.005f, 0.055f),
            prefs.getFloat(KEY_LOCKED_CAL_COLOR, 0.5f).coerceIn(0f, 1f),
            prefs.getFloat(KEY_LOCKED_CAL_HEIGHT, 0.25f).coerceIn(0.08f, 0.7f),
            rect != null
        )
    }

    /**
     * Returns the default for a null, blank or unmatched name. Matching is exact and
     * case-sensitive, so a lowercase spelling of a constant falls back to the default.
     */
    private inline fun <reified T : Enum<T>> enumValueOrDefault(value: String?, default: T): T {
        if (value.isNullOrBlank()) return default
        return enumValues<T>().firstOrNull { it.name == value } ?: default
    }

    /**
     * These key strings are the stored format, so renaming one drops the values already saved
     * under it.
     */
    companion object {
        private const val PREFS_NAME = "fish_assistant_settings"
        private const val KEY_TARGET_SPECIES = "target_species"
        private const val KEY_VOICE_STYLE = "voice_style"
        private const val KEY_COMPANION_MODE = "companion_mode"
        private const val KEY_NIGHT_DIM_SCREEN = "night_dim_screen"
        private const val KEY_NIGHT_COLOR_CHANGE = "night_color_change"
        private const val KEY_SELF_LEARNING = "self_learning"
        private const val KEY_VIDEO_TRAINING = "video_training_enabled"
        private const val KEY_SENSITIVITY = "sensitivity"
        private const val KEY_ANTI_WAVE = "anti_wave"
        private const val KEY_POWER_SAVE = "power_save"
        private const val KEY_COLOR_ALERT = "color_alert"
        private const val KEY_SHOW_MAGNIFIER = "show_magnifier_view"
        private const val KEY_VIBRATION = "vibration"
        private const val KEY_SHOW_DEBUG = "show_debug"
        private const val KEY_JUDGE_INTERVAL = "judge_interval_sec"
        private const val KEY_QUIET_VOICE_MODE = "quiet_voice_mode"
        private const val KEY_AUTO_FRAMING = "auto_framing"
        private const val KEY_CATCH_DATE = "catch_date"
        private const val KEY_CATCH_TOTAL = "catch_total"
        private const val KEY_CATCH_STREAK = "catch_streak"
        private const val KEY_CATCH_MAX_STREAK = "catch_max_streak"
        private const val KEY_CATCH_LAST_TIME = "catch_last_time"
        private const val KEY_CATCH_LAST_SPECIES = "catch_last_species"
        private const val KEY_LOCKED_ACTIVE = "locked_active"
        /**
         * This key is only read, as a fallback in loadLockedSession, and never written by this
         * class.
         */
        private const val KEY_LOCKED_ZOOM_LEGACY = "locked_zoom"
        private const val KEY_LOCKED_ZOOM_RATIO = "locked_zoom_ratio"
        private const val KEY_LOCKED_EXPOSURE = "locked_exposure"
        private const val KEY_LOCKED_SEL_L = "locked_sel_l"
        private const val KEY_LOCKED_SEL_T = "locked_sel_t"
        private const val KEY_LOCKED_SEL_R = "locked_sel_r"
        private const val KEY_LOCKED_SEL_B = "locked_sel_b"
        private const val KEY_LOCKED_CAL_TOP_Y = "locked_cal_top_y"
        private const val KEY_LOCKED_CAL_VAR = "locked_cal_var"
        private const val KEY_LOCKED_CAL_COLOR = "locked_cal_color"
        private const val KEY_LOCKED_CAL_HEIGHT = "locked_cal_height"
    }
}
