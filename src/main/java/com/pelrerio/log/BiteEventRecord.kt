/*
 * Holds one logged bite alert with its watch level, reason, motion delta, confidence and an
 * optional feature vector; feedback starts UNMARKED and the note empty.
 */
package com.pelrerio.log

import com.pelrerio.learning.BiteFeatureVector
import com.pelrerio.tracker.WatchLevel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * timeText is recomputed on every read, treating timestamp as epoch milliseconds and formatting it
 * as HH:mm:ss in the default locale and time zone.
 */
data class BiteEventRecord(
    val id: Long,
    val timestamp: Long,
    val level: WatchLevel,
    val reason: String,
    val deltaY: Float,
    val confidence: Float,
    val feedback: EventFeedback = EventFeedback.UNMARKED,
    val fishNote: String = "",
    val featureVector: BiteFeatureVector? = null
) {
    /** 时间戳格式转换 */
    val timeText: String
        get() = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(timestamp))
}
