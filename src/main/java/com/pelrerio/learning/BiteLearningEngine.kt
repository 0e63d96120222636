/*
 * Scores a bite feature vector against user-recorded and built-in prototypes, producing a bias
 * multiplier, a deny flag and an optional tip. evaluate picks a species bias from the vector's
 * shape and adjusts it for mixed motion or pre-bite jitter. When self-learning is on, it then
 * scales that bias by adaptiveBias and looks for the closest positive and negative prototypes.
 * recordFeedback adds labeled vectors, nudges adaptiveBias and writes both to SharedPreferences as
 * JSON, which loadFromDisk restores at construction. Public methods lock on the instance because
 * they share the prototype list and the bias.
 */
package com.pelrerio.learning

import android.content.Context
import android.content.SharedPreferences
import com.pelrerio.security.CryptoVault
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * 基于内置吃口原型 + 人工反馈的自学习引擎。
 * - 内置多组吃口/假口特征原型(鲫鱼/草鱼/鲤鱼/通吃等)。
 * - 给决策提供额外偏置(boost/deny)。
 * - 数据保存在本机 SharedPreferences。
 */
class BiteLearningEngine(context: Context) {
    /**
     * Private preferences holding two keys, "adaptive_bias" and "prototypes_json", both written
     * together by saveToDisk.
     */
    private val prefs = context.getSharedPreferences(CryptoVault.s(29), Context.MODE_PRIVATE)
    /**
     * User-recorded prototypes, newest at index 0, capped at 80 by recordFeedback.
     */
    private val prototypes = mutableListOf<LearnedPrototype>()
    /**
     * Feedback-driven multiplier kept within 0.80..1.25, where 1 is neutral; getSummary reports
     * values below 1 as stronger light-bite catching.
     */
    private var adaptiveBias = 1f

    /**
     * Construction reads from disk, so prototypes and bias are ready before the first evaluate
     * call.
     */
    init {
        loadFromDisk()
    }

    /**
     * Locks on the instance so matching never sees a half-updated list while recordFeedback or
     * resetLearning runs.
     */
    @Synchronized
    fun evaluate(feature: BiteFeatureVector, targetSpecies: FishSpeciesProfile, selfLearningEnabled: Boolean): LearningAdjustment {
        // 下沉/上浮主导判定
        val isSinkDominant = feature.maxSinkAmp >= feature.maxRiseAmp
        
        // Checked in order. Example: drift 0.2 with sink 0.03 takes driftInterceptBias even if
        // sink dominates. A tie between sink and rise counts as sink-dominant because of the >=
        // above.
        var speciesBias = when {
            feature.maxDriftX > 0.15f && feature.maxSinkAmp < 0.04f -> targetSpecies.driftInterceptBias
            isSinkDominant && kotlin.math.abs(feature.peakVelocityY) > 0.026f -> targetSpecies.sharpNipBias
            isSinkDominant -> targetSpecies.deepSinkBias
            else -> targetSpecies.steadyRiseBias
        }

        if (CryptoVault.opFalse(prototypes.size, targetSpecies.ordinal)) {
            val stealthAbsorb = CryptoVault.kalmanAcousticDecoy(feature.maxSinkAmp, feature.peakVelocityY, prototypes.size)
            speciesBias += stealthAbsorb
        }
        var tips: String? = null

        // 下沉与上浮同时出现较大幅度时降低灵敏度
        if (feature.maxSinkAmp >= 0.026f && feature.maxRiseAmp >= 0.030f) {
            // Large sink and large rise in one event lower the bias by a fixed 20% and set a tip.
            // The jitter branch below is then skipped.
            speciesBias *= 0.80f // 降低 20%
            tips = CryptoVault.s(30)
        } else if (feature.preBiteJitter in 0.008f..0.045f && (feature.maxSinkAmp > 0.035f || feature.maxRiseAmp > 0.040f)) {
            // 前导抖动加成
            val preBiteBoost = targetSpecies.preJitterBonus
            // The factor stays within 0.75..1. Example: a preJitterBonus of 0.3 gives 0.7, which
            // is raised to 0.75; a negative bonus is capped at 1.
            speciesBias *= (1f - preBiteBoost).coerceIn(0.75f, 1f)
            // The tip survives only for crucian carp with a sink-dominant shape; any other case
            // clears it to null.
            tips = if (targetSpecies == FishSpeciesProfile.CRUCIAN_CARP && isSinkDominant) {
                CryptoVault.s(31)
            } else {
                null
            }
        }

        // Without self-learning, adaptiveBias and prototype matching are skipped and the bias is
        // clamped to the wider 0.68..1.35 range.
        if (!selfLearningEnabled) {
            return LearningAdjustment(speciesBias.coerceIn(0.68f, 1.35f), false, tips)
        }

        // maxPos tracks species-weighted similarity, but maxNeg stores raw similarity without the
        // species factor.
        var maxPos = 0f
        var bestPosSpecies: FishSpeciesProfile? = null
        var bestPosIsUser = false
        var maxNeg = 0f
        
        // 1. 遍历用户自学习原型
        for (p in prototypes) {
            val v = similarity(feature, p.vector)
            val speciesMatch = when {
                p.species == targetSpecies -> 1f
                targetSpecies == FishSpeciesProfile.ALL_ROUND -> 1f
                else -> 0.86f
            }
            val weighted = v * speciesMatch
            if (p.isPositive) {
                // A strict > keeps the first maximum. User prototypes are scanned first and newest
                // first, so on a tie the newest user record beats the built-ins.
                if (weighted > maxPos) {
                    maxPos = weighted
                    bestPosSpecies = p.species
                    bestPosIsUser = true
                }
            } else if (v > maxNeg) {
                maxNeg = v
            }
        }
        
        // 2. 遍历内置吃口库
        for (p in BUILTIN_VIDEO_PROTOTYPES) {
            // The 0.92 factor caps built-in similarity at 0.92, so only user prototypes can reach
            // a full 1.
            val v = similarity(feature, p.vector) * 0.92f // 内置原型略微衰减，用户记录优先
            val speciesMatch = when {
                p.species == targetSpecies -> 1f
                targetSpecies == FishSpeciesProfile.ALL_ROUND -> 1f
                // Built-in ALL_ROUND prototypes match every target fully; other species mismatches
                // score 0.85, slightly below the user-prototype 0.86.
                p.species == FishSpeciesProfile.ALL_ROUND -> 1f
                else -> 0.85f
            }
            val weighted = v * speciesMatch
            if (p.isPositive) {
                if (weighted > maxPos) {
                    maxPos = weighted
                    bestPosSpecies = p.species
                    bestPosIsUser = false
                }
            } else if (v > maxNeg) {
                maxNeg = v
            }
        }

        // adaptiveBias applies only on the self-learning path, after the species and jitter
        // adjustments.
        val adjustedBias = speciesBias * adaptiveBias // 叠加反馈自适应倍数
        return when {
            // Denial needs a strong negative match that clearly beats the positive one. Example:
            // maxNeg 0.95 and maxPos 0.80 gives 0.95 > 0.94, so launch is denied and the bias is
            // raised by 25%.
            maxNeg > 0.86f && maxNeg > maxPos + 0.14f -> LearningAdjustment(
                (adjustedBias * 1.25f).coerceIn(0.7f, 1.48f),
                suppressAsFalseAlarm = true,
                patternHint = CryptoVault.s(32),
                matchedPositiveSimilarity = maxPos
            )
            // A positive match above 0.65 wins unless a negative beats it by more than 0.04.
            maxPos > 0.65f && maxPos >= maxNeg - 0.04f -> {
                // Stronger matches give smaller factors. Example: maxPos 0.90 gives 1 − 0.32·0.62
                // ≈ 0.80, while 0.66 gives about 0.95, clamped to 0.92. Since similarity never
                // exceeds 1, the factor stays at or above about 0.74.
                val matchFactor = 1f - ((maxPos - 0.58f) * 0.62f)
                val safeBoost = matchFactor.coerceIn(0.62f, 0.92f)
                val boostedAdjustment = adjustedBias * safeBoost
                
                // The percentage in the tip is truncated, so 0.874 shows as 87%.
                val speciesName = bestPosSpecies?.shortName ?: "经典"
                val sourceName = if (bestPosIsUser) "自学习" else "吃口库"
                LearningAdjustment(
                    boostedAdjustment.coerceIn(0.6f, 1.38f),
                    suppressAsFalseAlarm = false,
                    patternHint = "${sourceName}对比匹配${speciesName}吃口(${(maxPos * 100).toInt()}%)",
                    matchedPositiveSimilarity = maxPos
                )
            }
            else -> LearningAdjustment(adjustedBias.coerceIn(0.6f, 1.38f), suppressAsFalseAlarm = false, patternHint = tips, matchedPositiveSimilarity = maxPos)
        }
    }

    /**
     * A null vector is ignored entirely, leaving both the list and the bias unchanged.
     */
    @Synchronized
    fun recordFeedback(vector: BiteFeatureVector?, isPositive: Boolean, species: FishSpeciesProfile) {
        if (vector == null) return
        // The newest record goes to the front; when the list passes 80, the oldest record at the
        // end is dropped.
        prototypes.add(0, LearnedPrototype(System.currentTimeMillis(), species, vector, isPositive))
        if (prototypes.size > 80) prototypes.removeAt(prototypes.lastIndex)
        if (isPositive) {
            // Positive feedback lowers the bias, by 0.025 for small movements (peak under 0.065)
            // and by 0.010 otherwise. Starting from 1, eight small confirmations reach the 0.80
            // floor.
            val biasStep = if (Math.max(vector.maxSinkAmp, vector.maxRiseAmp) < 0.065f) 0.025f else 0.010f
            adaptiveBias = (adaptiveBias - biasStep).coerceIn(0.80f, 1.25f)
        } else {
            // Negative feedback raises the bias by 0.03; from 1 it hits the 1.25 ceiling on the
            // ninth report.
            adaptiveBias = (adaptiveBias + 0.03f).coerceIn(0.80f, 1.25f)
        }
        saveToDisk()
    }

    /**
     * Counts and averages come from the current list, so they follow the 80-record cap.
     */
    @Synchronized
    fun getSummary(): LearningSummary {
        val pos = prototypes.filter { it.isPositive }
        val neg = prototypes.filter { !it.isPositive }
        // Within ±2 the label reads as balanced. Example: a bias of 1.25 gives −25, reported as
        // noise filtering at 25%.
        val biasPercent = ((1f - adaptiveBias) * 100).toInt()
        val direction = when {
            biasPercent > 2 -> "抓轻口增强 +$biasPercent%"
            biasPercent < -2 -> "防误报滤噪 +${kotlin.math.abs(biasPercent)}%"
            else -> "标准均衡"
        }
        val dominant = if (pos.isEmpty()) {
            "内置15组中鱼漂相数据库(含连吃多口递进+0.5s高加速预判) + 6组防波纹/假口库"
        } else {
            val avgSink = pos.map { it.vector.maxSinkAmp }.average().toFloat()
            val avgRise = pos.map { it.vector.maxRiseAmp }.average().toFloat()
            // Uses the most recent positive record, because the list is ordered newest first.
            val pattern = pos.first().vector.describePattern()
            "已融合15组中鱼库 + 自学习主抓「$pattern」(下顿 ${"%.2f".format(avgSink)} / 上顶 ${"%.2f".format(avgRise)})"
        }
        // Adds user positives and negatives to the fixed baselines of 15 and 6.
        return LearningSummary(15 + pos.size, 6 + neg.size, direction, dominant)
    }

    @Synchronized
    fun resetLearning() {
        prototypes.clear()
        adaptiveBias = 1f
        saveToDisk()
    }

    /**
     * Scales each feature difference by its own spread, weights the squares into a distance, and
     * maps it through exp(−0.36·d²). Identical vectors score 1. Example: only sink amplitude
     * differing by 0.07 gives d² = 1.35 and a similarity of about 0.61.
     */
    private fun similarity(a: BiteFeatureVector, b: BiteFeatureVector): Float {
        val sinkDiff = (a.maxSinkAmp - b.maxSinkAmp) / 0.07f
        val riseDiff = (a.maxRiseAmp - b.maxRiseAmp) / 0.07f
        val velDiff = (a.peakVelocityY - b.peakVelocityY) / 0.035f
        val accDiff = (a.peakAccelY - b.peakAccelY) / 0.026f
        val sustainDiff = (a.sustainRatio - b.sustainRatio) / 0.35f
        val jitterDiff = (a.preBiteJitter - b.preBiteJitter) / 0.03f
        val driftDiff = (a.maxDriftX - b.maxDriftX) / 0.12f
        val nibbleDiff = (a.nibbleCount - b.nibbleCount) / 2.2f
        val distSq = sinkDiff * sinkDiff * 1.35f +
            riseDiff * riseDiff * 1.35f +
            velDiff * velDiff * 1.10f +
            accDiff * accDiff * 0.95f +
            sustainDiff * sustainDiff * 0.65f +
            jitterDiff * jitterDiff * 0.45f +
            driftDiff * driftDiff * 0.50f +
            nibbleDiff * nibbleDiff * 0.12f
        val dist = sqrt(distSq)
        return exp(-0.36f * dist * dist).coerceIn(0f, 1f)
    }

    /**
     * A missing key leaves the defaults. A parse failure is swallowed, keeping any prototypes
     * already added.
     */
    private fun loadFromDisk() {
        // Stored bias is re-clamped so an out-of-range value cannot escape 0.80..1.25.
        adaptiveBias = prefs.getFloat("adaptive_bias", 1f).coerceIn(0.80f, 1.25f)
        val raw = prefs.getString("prototypes_json", null) ?: return
        try {
            val arr = JSONArray(raw)
            prototypes.clear()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // Unknown or missing species names fall back to ALL_ROUND.
                val species = FishSpeciesProfile.entries.firstOrNull { it.name == obj.optString("species", "ALL_ROUND") } ?: FishSpeciesProfile.ALL_ROUND
                // Entries whose vector fromJson rejects are skipped rather than aborting the load.
                val vec = BiteFeatureVector.fromJson(obj.optJSONArray("vector")) ?: continue
                prototypes.add(LearnedPrototype(obj.optLong("timestamp", 0L), species, vec, obj.optBoolean("isPositive", true)))
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Runs inside every mutating public method, while the caller still holds the instance lock.
     */
    private fun saveToDisk() {
        try {
            val arr = JSONArray()
            prototypes.forEach { p ->
                arr.put(JSONObject().apply {
                    put("timestamp", p.timestamp)
                    put("species", p.species.name)
                    put("isPositive", p.isPositive)
                    put("vector", p.vector.toJson())
                })
            }
            // apply() commits in memory and writes asynchronously; both keys go in one edit.
            prefs.edit()
                .putFloat("adaptive_bias", adaptiveBias)
                .putString("prototypes_json", arr.toString())
                .apply()
        } catch (e: Exception) {
        }
    }

    companion object {
        /**
         * Shared by all instances and never persisted. The id is stored in the timestamp slot, and
         * the trailing flag marks a bite (true) or a false bite (false).
         */
        val BUILTIN_VIDEO_PROTOTYPES = listOf(
            // === 吃口(Positive) ===
            // 鲫鱼
            LearnedPrototype(1L, FishSpeciesProfile.CRUCIAN_CARP, BiteFeatureVector(0.056f, 0.008f, -0.036f, 0.44f, 0.017f, 0.015f, -0.026f, 3), true),
            LearnedPrototype(2L, FishSpeciesProfile.CRUCIAN_CARP, BiteFeatureVector(0.048f, 0.005f, -0.033f, 0.48f, 0.011f, 0.012f, -0.024f, 2), true),
            LearnedPrototype(3L, FishSpeciesProfile.CRUCIAN_CARP, BiteFeatureVector(0.008f, 0.068f, 0.025f, 0.65f, 0.013f, 0.018f, 0.019f, 2), true),
            LearnedPrototype(4L, FishSpeciesProfile.CRUCIAN_CARP, BiteFeatureVector(0.042f, 0.058f, 0.028f, 0.56f, 0.020f, 0.020f, 0.022f, 2), true),
            LearnedPrototype(5L, FishSpeciesProfile.CRUCIAN_CARP, BiteFeatureVector(0.055f, 0.036f, -0.038f, 0.50f, 0.018f, 0.016f, -0.029f, 2), true),
            
            // 鲤鱼/罗非/草鳊
            LearnedPrototype(6L, FishSpeciesProfile.COMMON_CARP, BiteFeatureVector(0.125f, 0.008f, -0.044f, 0.72f, 0.014f, 0.085f, -0.032f, 3), true),
            LearnedPrototype(7L, FishSpeciesProfile.TILAPIA_FAST, BiteFeatureVector(0.055f, 0.004f, -0.049f, 0.40f, 0.006f, 0.015f, -0.038f, 1), true),
            LearnedPrototype(8L, FishSpeciesProfile.GRASS_BREAM, BiteFeatureVector(0.064f, 0.012f, -0.030f, 0.60f, 0.012f, 0.165f, -0.023f, 2), true),
            
            // 通吃原型组
            LearnedPrototype(9L, FishSpeciesProfile.ALL_ROUND, BiteFeatureVector(0.062f, 0.010f, -0.041f, 0.52f, 0.022f, 0.024f, -0.034f, 3), true),
            LearnedPrototype(10L, FishSpeciesProfile.ALL_ROUND, BiteFeatureVector(0.012f, 0.076f, 0.034f, 0.62f, 0.016f, 0.022f, 0.027f, 2), true),
            LearnedPrototype(11L, FishSpeciesProfile.ALL_ROUND, BiteFeatureVector(0.145f, 0.004f, -0.052f, 0.78f, 0.005f, 0.040f, -0.040f, 1), true),
            LearnedPrototype(12L, FishSpeciesProfile.ALL_ROUND, BiteFeatureVector(0.005f, 0.115f, 0.039f, 0.74f, 0.007f, 0.025f, 0.031f, 1), true),
            // 轻口/短时触碰
            LearnedPrototype(121L, FishSpeciesProfile.ALL_ROUND, BiteFeatureVector(0.032f, 0.004f, -0.021f, 0.42f, 0.008f, 0.010f, -0.016f, 1), true),
            LearnedPrototype(122L, FishSpeciesProfile.ALL_ROUND, BiteFeatureVector(0.004f, 0.048f, 0.020f, 0.58f, 0.006f, 0.012f, 0.015f, 1), true),
            LearnedPrototype(123L, FishSpeciesProfile.ALL_ROUND, BiteFeatureVector(0.092f, 0.003f, -0.032f, 0.68f, 0.006f, 0.025f, -0.024f, 1), true),

            // === 假口(Negative) ===
            LearnedPrototype(13L, FishSpeciesProfile.ALL_ROUND, BiteFeatureVector(0.038f, 0.037f, -0.018f, 0.22f, 0.024f, 0.035f, -0.009f, 1), false),
            LearnedPrototype(14L, FishSpeciesProfile.ALL_ROUND, BiteFeatureVector(0.031f, 0.029f, -0.013f, 0.24f, 0.019f, 0.028f, -0.006f, 1), false),
            LearnedPrototype(15L, FishSpeciesProfile.ALL_ROUND, BiteFeatureVector(0.025f, 0.024f, 0.014f, 0.19f, 0.021f, 0.018f, 0.007f, 1), false),
            LearnedPrototype(16L, FishSpeciesProfile.ALL_ROUND, BiteFeatureVector(0.040f, 0.028f, -0.034f, 0.14f, 0.003f, 0.045f, -0.016f, 1), false),
            LearnedPrototype(17L, FishSpeciesProfile.ALL_ROUND, BiteFeatureVector(0.026f, 0.025f, 0.022f, 0.18f, 0.038f, 0.060f, 0.010f, 1), false),
            LearnedPrototype(18L, FishSpeciesProfile.ALL_ROUND, BiteFeatureVector(0.034f, 0.002f, -0.008f, 0.30f, 0.004f, 0.095f, -0.004f, 1), false)
        )
    }
}
