/*
 * Holds twelve normalized image traits of a fish. It writes them to a positional JSON array and
 * reads them back with a default for each slot. It also turns them into a size label and a trait
 * description. toJson and fromJson share one fixed index layout, so the two must change together.
 */
package com.pelrerio.learning

import org.json.JSONArray
import org.json.JSONException

data class FishVisualFeature(
    val silverScaleRatio: Float,   // 银白鳞光占比
    val goldenYellowRatio: Float,  // 金黄色占比
    val bronzeBrownRatio: Float,   // 黄褐色占比
    val redOrangeAccentRatio: Float, // 橙红暖色占比
    val oliveGreenRatio: Float,    // 青绿/草黄色占比
    val darkBlackRatio: Float,     // 深黑色占比
    val iridescentBluePinkRatio: Float, // 粉蓝彩虹珠光
    val bodyFullness: Float,       // 体型胖瘦/高宽比
    val scaleTextureSheen: Float,  // 鳞片高光反光
    val meanBodyLuma: Float,       // 整体明暗
    val mottleStripeContrast: Float, // 图案斑驳对比
    val relativeSizeScale: Float   // 体长相对尺度
) {
    @Throws(JSONException::class)
    fun toJson(): JSONArray = JSONArray().apply {
        put(silverScaleRatio.toDouble())
        put(goldenYellowRatio.toDouble())
        put(bronzeBrownRatio.toDouble())
        put(redOrangeAccentRatio.toDouble())
        put(oliveGreenRatio.toDouble())
        put(darkBlackRatio.toDouble())
        put(iridescentBluePinkRatio.toDouble())
        put(bodyFullness.toDouble())
        put(scaleTextureSheen.toDouble())
        put(meanBodyLuma.toDouble())
        put(mottleStripeContrast.toDouble())
        put(relativeSizeScale.toDouble())
    }

    /**
     * The thresholds are checked from the top down. For example, relativeSizeScale 0.5 fails 0.65
     * and passes 0.38, giving the medium label.
     */
    fun sizeCategoryLabel(): String = when {
        relativeSizeScale >= 0.65f -> "大物"
        relativeSizeScale >= 0.38f -> "中等体型"
        else -> "小号鱼"
    }

    /**
     * The first matching rule wins, so order decides overlaps. With iridescent 0.15, fullness 0.65
     * and silver 0.6, the first rule matches even though the silver-and-full rule also fits. With
     * silver 0.6 and fullness 0.3, the slender-silver rule is the first to match. If nothing
     * matches, the result falls back to the size label.
     */
    fun describeTrait(): String = when {
        iridescentBluePinkRatio >= 0.12f && bodyFullness >= 0.56f -> "高宽菱形+彩虹珠光(鳑鲏特征)"
        goldenYellowRatio >= 0.36f && scaleTextureSheen <= 0.1f -> "亮金黄无鳞+黑褐纹(黄辣丁特征)"
        bronzeBrownRatio >= 0.32f && mottleStripeContrast >= 0.22f -> "黄褐迷彩花斑(趴地虎/底栖鱼特征)"
        redOrangeAccentRatio >= 0.09f && goldenYellowRatio >= 0.2f -> "古铜金鳞+橙红尾鳍(鲤鱼特征)"
        silverScaleRatio >= 0.58f && bodyFullness <= 0.32f -> "极细长亮银反光(白条/翘嘴特征)"
        silverScaleRatio >= 0.52f && bodyFullness >= 0.6f -> "高扁银白镜面鳞(鳊鱼/大板鲫特征)"
        darkBlackRatio >= 0.36f && mottleStripeContrast >= 0.24f -> "深黑斑纹/虎斑(黑鱼/罗非/胖头特征)"
        oliveGreenRatio >= 0.26f -> "青绿/草黄修长体型(草鱼/鲈鱼特征)"
        else -> "${sizeCategoryLabel()} · 淡水鱼鳞片反光特征"
    }

    companion object {
        /**
         * optDouble returns the given fallback when an index is absent or not numeric. Short or
         * partly bad arrays therefore load without throwing.
         */
        fun fromJson(arr: JSONArray): FishVisualFeature = FishVisualFeature(
            silverScaleRatio = arr.optDouble(0, 0.35).toFloat(),
            goldenYellowRatio = arr.optDouble(1, 0.15).toFloat(),
            bronzeBrownRatio = arr.optDouble(2, 0.12).toFloat(),
            redOrangeAccentRatio = arr.optDouble(3, 0.03).toFloat(),
            oliveGreenRatio = arr.optDouble(4, 0.12).toFloat(),
            darkBlackRatio = arr.optDouble(5, 0.18).toFloat(),
            iridescentBluePinkRatio = arr.optDouble(6, 0.02).toFloat(),
            bodyFullness = arr.optDouble(7, 0.45).toFloat(),
            scaleTextureSheen = arr.optDouble(8, 0.13).toFloat(),
            meanBodyLuma = arr.optDouble(9, 0.5).toFloat(),
            mottleStripeContrast = arr.optDouble(10, 0.14).toFloat(),
            relativeSizeScale = arr.optDouble(11, 0.45).toFloat()
        )
    }
}
