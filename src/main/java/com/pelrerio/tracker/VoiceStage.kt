/*
 * Maps a 0–100 probability percentage to one of four stages, each holding its range, spoken prompt
 * and display title.
 */
package com.pelrerio.tracker

enum class VoiceStage(
    val minProb: Int,
    val maxProb: Int,
    val speechText: String,
    val stageTitle: String
) {
    NONE(0, 34, "", "无口 (0~34%)"),
    BITE_DETECTED(35, 64, "有口，有口", "有口 (35~64%)"),
    GET_READY(65, 84, "准备提竿", "准备提竿 (65~84%)"),
    STRIKE_NOW(85, 100, "提竿！提竿！提竿！", "立即提竿 (85~100%)");

    companion object {
        /**
         * Thresholds are checked top-down, so 70 gives GET_READY; anything over 100 is STRIKE_NOW
         * and anything under 35 is NONE.
         */
        fun fromProbability(prob: Int): VoiceStage {
            return when {
                prob >= STRIKE_NOW.minProb -> STRIKE_NOW
                prob >= GET_READY.minProb -> GET_READY
                prob >= BITE_DETECTED.minProb -> BITE_DETECTED
                else -> NONE
            }
        }
    }
}
