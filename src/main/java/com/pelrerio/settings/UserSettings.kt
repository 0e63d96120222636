/*
 * Immutable snapshot of every user preference that SettingsRepository loads and saves field by
 * field. The defaults here match the ones the repository uses for missing keys, so a new field
 * also needs a key, a load line and a save line there.
 */
package com.pelrerio.settings

import com.pelrerio.learning.FishSpeciesProfile

data class UserSettings(
    val targetSpecies: FishSpeciesProfile = FishSpeciesProfile.ALL_ROUND,
    val voiceStyle: VoiceStylePack = VoiceStylePack.SWEET_SISTER,
    val companionModeEnabled: Boolean = true,
    val nightDimScreenEnabled: Boolean = false,
    val nightColorChangeEnabled: Boolean = false,
    val selfLearningEnabled: Boolean = true,
    val videoTrainingEnabled: Boolean = false,
    val sensitivity: SensitivityPreset = SensitivityPreset.MEDIUM,
    val antiWaveEnabled: Boolean = false,
    val powerSaveEnabled: Boolean = false,
    val colorAlertEnabled: Boolean = true,
    val showMagnifierView: Boolean = true,
    val vibrationEnabled: Boolean = true,
    val showDebugPanel: Boolean = false,
    val judgeIntervalSec: Int = 15,
    val quietVoiceMode: Boolean = false,
    val autoFramingEnabled: Boolean = true
)
