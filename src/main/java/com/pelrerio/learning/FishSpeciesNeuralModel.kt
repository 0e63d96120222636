/*
 * The built-in species classifier behind fish recognition: 23 common Chinese freshwater species,
 * one class each, mapped to the FishSpeciesProfile that fishes for it. Its parameters are the fixed
 * table below (one 12-value prototype per class in FishVisualFeature's order) and a small network
 * over them: a weighted squared-distance (RBF) layer to every prototype, a softmax with a fixed
 * temperature, and a novelty damping that lowers the confidence of features far from every class.
 * Nothing is fetched or trained at run time; user teaching lives in FishSpeciesKnowledgeBase.
 */
package com.pelrerio.learning

import kotlin.math.exp
import kotlin.math.roundToInt

object FishSpeciesNeuralModel {
    data class SpeciesClassInfo(val id: String, val profile: FishSpeciesProfile, val displayName: String)

    /** secondConfidencePct is the runner-up's share of the same softmax, after the same damping. */
    data class Prediction(
        val topClass: SpeciesClassInfo,
        val secondClass: SpeciesClassInfo,
        val confidencePct: Int,
        val secondConfidencePct: Int
    )

    private class ClassUnit(val info: SpeciesClassInfo, val prototype: FloatArray)

    private fun c(id: String, name: String, profile: FishSpeciesProfile, vararg p: Float) =
        ClassUnit(SpeciesClassInfo(id, profile, name), p)

    /**
     * Prototype columns: silver, goldenYellow, bronzeBrown, redOrange, oliveGreen, darkBlack,
     * iridescent (the seven colour shares sum to 1), bodyFullness, scaleSheen, meanLuma, mottle,
     * relativeSize. Each prototype gives the trait describeTrait names for that fish.
     */
    private val units = listOf(
        c("crucian_carp", "鲫鱼", FishSpeciesProfile.CRUCIAN_CARP, .56f, .08f, .12f, .01f, .07f, .14f, .02f, .60f, .16f, .56f, .18f, .40f),
        c("common_carp", "鲤鱼", FishSpeciesProfile.COMMON_CARP, .15f, .32f, .25f, .14f, .04f, .09f, .01f, .42f, .16f, .52f, .20f, .62f),
        c("black_carp", "青鱼", FishSpeciesProfile.COMMON_CARP, .22f, .03f, .08f, .01f, .12f, .52f, .02f, .30f, .16f, .34f, .18f, .80f),
        c("grass_carp", "草鱼", FishSpeciesProfile.GRASS_BREAM, .24f, .08f, .12f, .01f, .42f, .12f, .01f, .26f, .14f, .50f, .14f, .72f),
        c("bream", "鳊鱼", FishSpeciesProfile.GRASS_BREAM, .76f, .04f, .03f, .02f, .04f, .08f, .03f, .70f, .20f, .70f, .14f, .52f),
        c("tilapia", "罗非鱼", FishSpeciesProfile.TILAPIA_FAST, .28f, .02f, .08f, .04f, .12f, .44f, .02f, .52f, .14f, .38f, .32f, .45f),
        c("sharpbelly", "白条", FishSpeciesProfile.TILAPIA_FAST, .78f, .03f, .02f, .01f, .06f, .08f, .02f, .22f, .22f, .72f, .14f, .30f),
        c("topmouth_culter", "翘嘴", FishSpeciesProfile.TILAPIA_FAST, .74f, .02f, .02f, .01f, .06f, .12f, .03f, .24f, .24f, .68f, .18f, .66f),
        c("pale_chub", "马口", FishSpeciesProfile.TILAPIA_FAST, .50f, .03f, .01f, .10f, .10f, .12f, .14f, .26f, .22f, .60f, .24f, .32f),
        c("barbel_chub", "赤眼鳟", FishSpeciesProfile.TILAPIA_FAST, .56f, .05f, .03f, .08f, .12f, .14f, .02f, .26f, .20f, .60f, .16f, .58f),
        c("silver_carp", "鲢鱼", FishSpeciesProfile.ALL_ROUND, .70f, .04f, .04f, .02f, .08f, .10f, .02f, .38f, .18f, .66f, .12f, .74f),
        c("bighead_carp", "鳙鱼(胖头)", FishSpeciesProfile.ALL_ROUND, .36f, .03f, .08f, .02f, .08f, .40f, .03f, .36f, .12f, .42f, .30f, .80f),
        c("snakehead", "黑鱼", FishSpeciesProfile.ALL_ROUND, .14f, .02f, .12f, .01f, .08f, .62f, .01f, .26f, .10f, .30f, .42f, .62f),
        c("yellow_catfish", "黄辣丁", FishSpeciesProfile.ALL_ROUND, .08f, .50f, .15f, .02f, .03f, .22f, .00f, .30f, .05f, .52f, .30f, .36f),
        c("catfish", "鲶鱼", FishSpeciesProfile.ALL_ROUND, .12f, .06f, .20f, .01f, .14f, .46f, .01f, .22f, .04f, .34f, .20f, .66f),
        c("bitterling", "鳑鲏", FishSpeciesProfile.ALL_ROUND, .45f, .05f, .03f, .05f, .05f, .07f, .30f, .62f, .18f, .62f, .18f, .22f),
        c("perch", "鲈鱼", FishSpeciesProfile.ALL_ROUND, .30f, .05f, .06f, .01f, .34f, .22f, .02f, .34f, .16f, .48f, .22f, .52f),
        c("mandarin_fish", "鳜鱼", FishSpeciesProfile.ALL_ROUND, .12f, .14f, .30f, .01f, .12f, .30f, .01f, .42f, .10f, .42f, .40f, .50f),
        c("loach", "泥鳅", FishSpeciesProfile.ALL_ROUND, .12f, .12f, .40f, .01f, .14f, .20f, .01f, .18f, .04f, .42f, .18f, .24f),
        c("stone_moroko", "麦穗鱼", FishSpeciesProfile.ALL_ROUND, .42f, .05f, .20f, .01f, .12f, .18f, .02f, .26f, .12f, .50f, .20f, .18f),
        c("gudgeon", "棍子鱼", FishSpeciesProfile.ALL_ROUND, .48f, .10f, .22f, .01f, .07f, .10f, .02f, .18f, .14f, .58f, .16f, .30f),
        c("goby", "虾虎鱼(趴地虎)", FishSpeciesProfile.ALL_ROUND, .12f, .08f, .45f, .02f, .07f, .25f, .01f, .28f, .10f, .40f, .34f, .20f),
        c("mud_carp", "鲮鱼", FishSpeciesProfile.ALL_ROUND, .46f, .06f, .12f, .02f, .12f, .20f, .02f, .34f, .14f, .50f, .14f, .40f)
    )

    /** The 23 classes, in table order, that the fish panel offers for teaching. */
    val classes: List<SpeciesClassInfo> = units.map { it.info }

    /** Per-feature weights of the distance layer: colour shares count most, framing-dependent size least. */
    private val weights = floatArrayOf(1.6f, 1.8f, 1.6f, 2.4f, 1.6f, 1.6f, 2.2f, 1.4f, 0.9f, 0.6f, 1.4f, 0.35f)
    private const val TEMPERATURE = 0.02f
    /** Distances up to NOVELTY_RADIUS keep the softmax share; beyond it the share decays by NOVELTY_SCALE. */
    private const val NOVELTY_RADIUS = 0.25f
    private const val NOVELTY_SCALE = 0.5f

    fun predict(feature: FishVisualFeature): Prediction {
        val x = feature.toArray()
        val dist = FloatArray(units.size) { k ->
            val p = units[k].prototype
            var d = 0f
            for (i in x.indices) d += weights[i] * (x[i] - p[i]) * (x[i] - p[i])
            d
        }
        val order = dist.indices.sortedBy { dist[it] }
        val dMin = dist[order[0]]
        // Softmax over -d/T, shifted by the smallest distance for numerical safety.
        val act = FloatArray(dist.size) { exp(-(dist[it] - dMin) / TEMPERATURE) }
        val sum = act.sum()
        val damping = exp(-(dMin - NOVELTY_RADIUS).coerceAtLeast(0f) / NOVELTY_SCALE)
        fun pct(k: Int) = (act[k] / sum * damping * 100f).roundToInt().coerceIn(0, 100)
        return Prediction(units[order[0]].info, units[order[1]].info, pct(order[0]), pct(order[1]))
    }

    private fun FishVisualFeature.toArray() = floatArrayOf(
        silverScaleRatio, goldenYellowRatio, bronzeBrownRatio, redOrangeAccentRatio, oliveGreenRatio,
        darkBlackRatio, iridescentBluePinkRatio, bodyFullness, scaleTextureSheen, meanBodyLuma,
        mottleStripeContrast, relativeSizeScale
    )
}
