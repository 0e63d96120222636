/*
 * Stores the eight numeric features of one bite segment. It writes them to a flat float array or a
 * JSON array in a fixed index order, reads them back, and maps them to a text label. fromJson
 * reverses toJson by position, indices 0 to 7, and still accepts shorter arrays by filling missing
 * tail entries with defaults.
 */
package com.pelrerio.learning

import com.pelrerio.security.CryptoVault
import org.json.JSONArray

/**
 * If peakAccelY is omitted, it defaults to 0.65 × peakVelocityY, so a velocity of -0.04 gives
 * -0.026.
 */
data class BiteFeatureVector(
    val maxSinkAmp: Float,
    val maxRiseAmp: Float,
    val peakVelocityY: Float,
    val sustainRatio: Float,
    val preBiteJitter: Float,
    val maxDriftX: Float,
    val peakAccelY: Float = peakVelocityY * 0.65f,
    /** 本段内连吃口数（>=1，最多六口） */
    val nibbleCount: Int = 1
) {
    /**
     * The order matches the JSON indices in toJson, with nibbleCount last, converted to float.
     */
    fun toFloatArray() = floatArrayOf(
        maxSinkAmp, maxRiseAmp, peakVelocityY, sustainRatio, preBiteJitter, maxDriftX, peakAccelY,
        nibbleCount.toFloat()
    )

    fun toJson(): JSONArray = JSONArray().apply {
        put(maxSinkAmp.toDouble())
        put(maxRiseAmp.toDouble())
        put(peakVelocityY.toDouble())
        put(sustainRatio.toDouble())
        put(preBiteJitter.toDouble())
        put(maxDriftX.toDouble())
        put(peakAccelY.toDouble())
        put(nibbleCount)
    }

    fun describePattern(): String {
        // The first matching rule wins, so branch order matters. A segment with sink 0.05 and rise
        // 0.05 takes the first label even though it also meets the sink-velocity rules further
        // down.
        val base = when {
            maxSinkAmp >= 0.028f && maxRiseAmp >= 0.032f -> CryptoVault.s(11)
            kotlin.math.abs(peakAccelY) >= 0.022f && maxSinkAmp >= 0.042f -> "高加速下拉顿口"
            kotlin.math.abs(peakAccelY) >= 0.018f && maxRiseAmp >= 0.048f -> "高加速上顶送漂"
            maxSinkAmp > 0.08f && peakVelocityY < -0.028f && preBiteJitter > 0.012f -> CryptoVault.s(33)
            maxSinkAmp > 0.095f && sustainRatio >= 0.45f -> CryptoVault.s(34)
            maxSinkAmp > 0.045f && peakVelocityY < -0.025f -> CryptoVault.s(35)
            maxRiseAmp > 0.065f && sustainRatio >= 0.4f -> CryptoVault.s(36)
            maxDriftX > 0.14f -> CryptoVault.s(37)
            // If no rule matched, the label depends on which amplitude is larger, and a tie counts
            // as sink.
            maxSinkAmp >= maxRiseAmp -> CryptoVault.s(38)
            else -> CryptoVault.s(39)
        }
        val nibblePrefix = if (nibbleCount >= 2) "连吃${nibbleCount}口·" else ""
        return nibblePrefix + base
    }

    companion object {
        fun fromJson(arr: JSONArray?): BiteFeatureVector? {
            // A null array or one with fewer than six entries yields null rather than a partly
            // filled vector.
            if (arr == null || arr.length() < 6) return null
            val peak = arr.optDouble(2, 0.0).toFloat()
            // If index 6 is missing, the acceleration falls back to the same 0.65 rule as the
            // constructor default.
            val acc = if (arr.length() >= 7) arr.optDouble(6, (peak * 0.65f).toDouble()).toFloat()
            else peak * 0.65f
            val nibbles = if (arr.length() >= 8) {
                // The nibble count is clamped to 1..6, so 0 reads as 1 and 9 reads as 6.
                arr.optInt(7, 1).coerceIn(1, 6)
            } else 1
            return BiteFeatureVector(
                maxSinkAmp = arr.optDouble(0, 0.0).toFloat(),
                maxRiseAmp = arr.optDouble(1, 0.0).toFloat(),
                peakVelocityY = peak,
                sustainRatio = arr.optDouble(3, 0.0).toFloat(),
                preBiteJitter = arr.optDouble(4, 0.0).toFloat(),
                maxDriftX = arr.optDouble(5, 0.0).toFloat(),
                peakAccelY = acc,
                nibbleCount = nibbles
            )
        }
    }
}
