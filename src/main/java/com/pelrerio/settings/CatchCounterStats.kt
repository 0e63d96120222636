/*
 * One day's catch counter as SettingsRepository stores it: the day it belongs to, the total, the
 * current and best streak, and the last catch.
 */
package com.pelrerio.settings

data class CatchCounterStats(
    val dateKey: String = "",
    val totalCount: Int = 0,
    val streakCount: Int = 0,
    val maxStreak: Int = 0,
    val lastCatchTimeText: String = "",
    val lastCatchSpecies: String = "综合"
)
