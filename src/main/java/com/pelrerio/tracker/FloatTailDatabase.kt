/*
 * Sorts single pixels into colored float-tail marks by their RGB contrast against a background
 * color, and finds the topmost float tail standing above the water in per-row summaries passed in
 * by the caller. classifyAndScorePixel handles one pixel at a time and packs a mark category and a
 * strength level into one Int. extractUpperAirTail takes parallel arrays indexed by row, all at
 * least numRows long, and drives the rest of the work. It verifies black-ring rows, chains coaxial
 * rows into segments, merges them and picks one. It then calls stripReflectionAndBody for the
 * bottom row, counts color bands, scores the segment with computeMaxWaveformNcc against templates
 * built once when the object initializes, and picks an archetype. rowStrength is written as well
 * as read: verified black-ring rows are raised to at least 2.0 before the reflection cut reads
 * them.
 */
package com.pelrerio.tracker

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 浮漂空中尾段的模板库与多色彩目分析器。
 *
 * 逐像素按 RGB 与背景色差把像素分为红橙 / 黄绿 / 纯绿 / 黑格，
 * 再按行汇总，提取水面以上的彩色尾段，剥离倒影与漂身，
 * 并与一维波形模板做归一化相关匹配，最后归入预设的漂尾原型。
 */
object FloatTailDatabase {

    // 彩目类别 (按 RGB 色差分类)
    const val MARK_NONE = 0
    /**
     * Categories 1 to 4 sit in the second byte of classifyAndScorePixel's result, so 0x100 means
     * red-orange and 0x400 means black ring, while the low byte carries strength 2 or 3.
     */
    const val MARK_RED_ORANGE = 1
    const val MARK_YELLOW_GREEN = 2
    const val MARK_PURE_GREEN = 3
    const val MARK_BLACK_RING = 4

    // 波形模板与被测尾段统一重采样的长度
    private const val TEMPLATE_DIM = 24

    // 常见漂尾原型
    data class FloatTailArchetype(
        val id: String,
        val name: String,
        val minMarks: Int,
        val maxMarks: Int,
        val hasAlternatingRedGreen: Boolean,
        val hasBlackSpacerRings: Boolean,
        val topTipThickenedRatio: Float,  // 顶端加粗段相对尾身的粗细比
        val minAspectRatio: Float,        // 最小长宽比
        val description: String
    )

    /**
     * extractUpperAirTail picks archetypes by fixed index 0 to 4, so reordering this list changes
     * which archetype each of its rules returns.
     */
    val ARCHETYPES: List<FloatTailArchetype> = listOf(
        FloatTailArchetype(
            id = "LONG_SLENDER_MULTI_MARK",
            name = "长尾细身多目漂(7~15目)", minMarks = 5, maxMarks = 15,
            hasAlternatingRedGreen = true, hasBlackSpacerRings = true,
            topTipThickenedRatio = 1.0f, minAspectRatio = 4.2f,
            description = "经典细长实心/空心尾，红-黑-黄绿-黑周期交替，粗细高度均匀，细长比极大"
        ),
        FloatTailArchetype(
            id = "BOLD_TIP_FLAT_OR_BEAN",
            name = "加粗醒目扁尾/豆尾漂(5~11目)", minMarks = 4, maxMarks = 11,
            hasAlternatingRedGreen = true, hasBlackSpacerRings = true,
            topTipThickenedRatio = 1.45f, minAspectRatio = 3.5f,
            description = "顶部1~2目为荧光红+荧光黄绿加粗扁尾/尾豆，黑格分明，下部接细长彩目"
        ),
        FloatTailArchetype(
            id = "SHORT_STOUT_HIGH_CONTRAST",
            name = "短尾枣核/行程漂(3~6目)", minMarks = 3, maxMarks = 6,
            hasAlternatingRedGreen = true, hasBlackSpacerRings = true,
            topTipThickenedRatio = 1.35f, minAspectRatio = 3.2f,
            description = "顶部红黄加粗醒目段+3~6目高对比黑格，下方连接骤然变宽的白色/深色枣核漂身"
        ),
        FloatTailArchetype(
            id = "BRIGHT_GLARE_SILHOUETTE_TAIL",
            name = "强反光/白水光背景彩目黑格漂尾", minMarks = 3, maxMarks = 15,
            hasAlternatingRedGreen = true, hasBlackSpacerRings = true,
            topTipThickenedRatio = 1.15f, minAspectRatio = 3.4f,
            description = "在银白高反光水面或亮背景前，依靠红绿拮抗色差与高对比黑格周期脉冲锁定"
        ),
        FloatTailArchetype(
            id = "NIGHT_OPTIC_FIBER_TAIL",
            name = "夜光电子漂/咬钩变色光纤尾(3~9目)", minMarks = 2, maxMarks = 9,
            hasAlternatingRedGreen = true, hasBlackSpacerRings = true,
            topTipThickenedRatio = 1.1f, minAspectRatio = 3.0f,
            description = "暗黑背景下的高纯度荧光绿/荧光红发光导光尾，由黑色O型圈(黑格)分段隔离"
        )
    )

    // ---- 预生成的一维归一化波形模板 (目数 × 起始颜色 × 是否顶端加粗)
    private val WAVEFORM_TEMPLATES: Array<FloatArray> = buildWaveformTemplates()

    /**
     * Builds up to 32 templates, one for each combination of 8 mark counts, 2 starting colors and
     * 2 top styles. Each template is a 24-sample signed wave with +1 for a red mark, -1 for a
     * yellow-green mark and 0 for a black spacer, scaled to unit length so that a dot product with
     * another unit vector is a cosine similarity.
     */
    private fun buildWaveformTemplates(): Array<FloatArray> {
        val list = ArrayList<FloatArray>(32)

        val markCounts = intArrayOf(2, 3, 4, 5, 6, 7, 8, 9)
        val signs = floatArrayOf(1f, -1f)         // 1 表示首目为红，-1 表示首目为黄绿
        val boldTops = booleanArrayOf(false, true) // false 为均匀分目，true 为顶端目加粗

        for (n in markCounts) {
            for (sign0 in signs) {
                for (boldTop in boldTops) {
                    val vec = FloatArray(TEMPLATE_DIM)
                    var normSq = 0f
                    for (i in 0 until TEMPLATE_DIM) {
                        val u = i / TEMPLATE_DIM.toFloat()
                        // With a bold top, the first quarter of the samples covers only the first
                        // 0.2 of the mark range, stretching the top marks by 1.25. At u = 0.25,
                        // both branches give 0.2, so the mapping is continuous; the last sample, u
                        // = 23/24, maps to about 0.956.
                        val uAdj: Float = if (boldTop) {
                            if (u < 0.25f) {
                                u / 1.25f // 顶端段拉长，其余部分压缩
                            } else {
                                0.2f + (u - 0.25f) * (1.0f / 0.9375f)
                            }
                        } else {
                            u
                        }

                        // Worked case, n = 3 with a uniform top: sample 6 gives pos 0.75, which is
                        // mark 0 and takes sign0; sample 7 gives pos 0.875, whose fraction is
                        // above 0.84, so it becomes a 0 spacer. The last mark never gets a
                        // trailing spacer.
                        val pos = n * uAdj
                        val markIdx = pos.toInt()
                        val v: Float = if (pos - markIdx > 0.84f && markIdx < n - 1) {
                            0f // 目与目之间的黑格
                        } else {
                            if (markIdx % 2 == 0) sign0 else -sign0
                        }
                        vec[i] = v
                        normSq += v * v
                    }
                    val norm = sqrt(normSq)
                    // A template that came out all zeros would have no direction, so it is left
                    // out rather than divided by zero.
                    if (norm > 0.0001f) {
                        for (i in 0 until TEMPLATE_DIM) {
                            vec[i] /= norm
                        }
                        list.add(vec)
                    }
                }
            }
        }
        return list.toTypedArray()
    }

    /**
     * Samples rows startR to endR into a 24-element wave with the same sign rules as the
     * templates: a red active row gives +1, a yellow-green active row gives -1, and anything else
     * gives 0. The wave is normalized and the highest dot product over all templates is returned.
     * The result is 0 for spans under 5 rows or for an all-zero wave.
     */
    private fun computeMaxWaveformNcc(
        startR: Int,
        endR: Int,
        effectiveActive: BooleanArray,
        rowColorActive: BooleanArray,
        rowIsRed: BooleanArray
    ): Float {
        val span = endR - startR + 1
        if (span < 5) return 0f
        val vec = FloatArray(TEMPLATE_DIM)
        var normSq = 0f
        for (i in 0 until TEMPLATE_DIM) {
            // Integer division spreads the 24 samples evenly; for example, a span of 12 rows takes
            // each row twice, and a span of 48 rows takes every second row.
            val r = (startR + (i * span / TEMPLATE_DIM)).coerceIn(startR, endR)
            val v: Float = if (!effectiveActive[r] || !rowColorActive[r]) {
                0f
            } else {
                if (rowIsRed[r]) 1f else -1f
            }
            vec[i] = v
            normSq += v * v
        }
        val norm = sqrt(normSq)
        if (norm < 0.0001f) return 0f
        for (i in 0 until TEMPLATE_DIM) {
            vec[i] /= norm
        }

        // Starting at 0 means a wave that is anticorrelated with every template scores 0, not a
        // negative value.
        var bestNcc = 0f
        for (tpl in WAVEFORM_TEMPLATES) {
            var dot = 0f
            for (i in 0 until TEMPLATE_DIM) {
                dot += vec[i] * tpl[i]
            }
            if (dot > bestNcc) bestNcc = dot
        }
        return bestNcc
    }

    // 木头 / 褐色 / 肤色：r > g > b 的暖色调
    private fun isWoodOrBrownOrSkinTone(r: Int, g: Int, b: Int, bgLuma: Int): Boolean {
        // Only strictly ordered warm tones qualify. Example: (180, 140, 100) gives rg 40 and gb
        // 40, and 400 <= 1120, so it counts as wood or skin. The second rule applies only when the
        // background is brighter than 48.
        if (r > g && g > b) {
            val rg = r - g
            val gb = g - b
            if (gb >= 15 && rg * 10 <= gb * 28) return true
            if (bgLuma > 48 && r < 158 && g in 40..130 && b < 100 && rg < 50) return true
        }
        return false
    }

    // 按像素与背景的色差分类彩目；返回值低字节为强度等级，第二字节为彩目类别 (MARK_*)，0 表示不是彩目
    fun classifyAndScorePixel(
        pixel: Int,
        bgR: Int,
        bgG: Int,
        bgB: Int,
        bgLuma: Int,
        includePureGreen: Boolean = true
    ): Int {
        // The pixel is read as packed 0xRRGGBB, with any alpha byte ignored.
        val r = (pixel shr 16) and 0xFF
        val g = (pixel shr 8) and 0xFF
        val b = pixel and 0xFF
        val maxC = max(r, max(g, b))
        val minC = min(r, min(g, b))
        val delta = maxC - minC
        // The weights 77, 150 and 29 sum to 256, so the shift by 8 gives a 0 to 255 luma with the
        // familiar luma proportions.
        val luma = (77 * r + 150 * g + 29 * b) shr 8
        // Saturation is scaled to 0 to 255. coerceAtLeast(1) keeps a black pixel from dividing by
        // zero, and that pixel's saturation is 0.
        val saturation255 = (maxC - minC) * 255 / maxC.coerceAtLeast(1)

        // These contrasts subtract the background's own channel difference. Example: pixel (200,
        // 80, 60) on background (100, 110, 120) gives redOverGreen = 120 - (-10) = 130.
        val redOverGreen = r - g - (bgR - bgG)
        val redOverBlue = r - b - (bgR - bgB)
        val greenOverRed = g - r - (bgG - bgR)
        val greenOverBlue = g - b - (bgG - bgB)
        val rGain = r - bgR
        val gGain = g - bgG
        val bGain = b - bgB
        val lumaGain = luma - bgLuma

        // 暗背景下明显增亮的像素：夜光漂发光尾
        if (bgLuma <= 45 && lumaGain >= 38) {
            val isSelfLuminous = lumaGain >= 48
            if (r >= 92 && r - b >= 36 && r >= g - 8) {
                val warmEnough = r - g >= 10 || (r >= 205 && g >= 165 && r - b >= 72)
                // Once the gain reaches 48, the glow is taken as self-luminous and the wood or
                // skin exclusion is skipped.
                if (warmEnough && (isSelfLuminous || !isWoodOrBrownOrSkinTone(r, g, b, bgLuma))) {
                    return 3 or 0x100
                }
            }
            if (g >= 74 && g - r >= 12 && g >= b - 10) {
                if (g - b >= 10 || g - r >= 28) {
                    return MARK_PURE_GREEN or 0x300
                }
            }
        }

        // 亮背景 (反光水面)：排除中性高光，再按色差判定红、黄绿与黑格
        if (bgLuma >= 145) {
            // A bright, low-saturation, nearly gray pixel is a water glint. It skips only the
            // three bright-background tests below and can still match the general tests further
            // down.
            val isNeutralBrightGlint =
                lumaGain >= 8 &&
                abs(redOverGreen) < 10 &&
                abs(greenOverBlue) < 10 &&
                saturation255 < 45
            if (!isNeutralBrightGlint) {
                // Red on a bright background must beat green by at least 14 in absolute value and
                // by at least 11 relative to the background. Strength becomes 3 once either red
                // contrast reaches 17 or 18.
                if (!isWoodOrBrownOrSkinTone(r, g, b, bgLuma) &&
                    r >= g + 14 &&
                    redOverGreen >= 11 &&
                    (redOverBlue >= 9 || (g <= b && redOverGreen >= 12)) &&
                    lumaGain >= -85
                ) {
                    val strength = if (redOverGreen >= 17 || redOverBlue >= 18) 3 else 2
                    return strength or 0x100
                }
                if (greenOverRed >= 1 &&
                    greenOverBlue >= 8 &&
                    (gGain >= 4 || greenOverRed >= 8) &&
                    g >= b - 4 &&
                    lumaGain >= -65
                ) {
                    val strength = if (greenOverBlue >= 15 || greenOverRed >= 13) 3 else 2
                    return strength or 0x200
                }
                // A black ring shows as a pixel that is darker than the background in every
                // channel and has little color spread.
                if (lumaGain <= -16 && rGain <= -12 && gGain <= -12 && bGain <= -12 && delta <= 36) {
                    return 2 or 0x400
                }
            }
        }

        // 中等亮度背景：排除白色 / 偏蓝的高光
        if (bgLuma in 43..144) {
            // On a medium background, whitish, light-blue or strongly blue-lifted pixels return 0
            // at once, so they never reach the general red and green tests.
            if (minC >= 150 && saturation255 < 88 && lumaGain > 10) return MARK_NONE
            if (luma >= 214 && b >= 140 && abs(r - g) < 32 && lumaGain > 10) return MARK_NONE
            if (b >= 162 && r - g < 40 && bGain > 10) return MARK_NONE
        }

        // 一般情况：按饱和度与色差判定
        if (maxC >= 46 && delta >= 18) {
            val notWoodOrSkinTone = !isWoodOrBrownOrSkinTone(r, g, b, bgLuma)
            if (notWoodOrSkinTone &&
                r >= g + 16 &&
                r - b >= 18 &&
                saturation255 >= 50 &&
                (redOverGreen >= 14 && redOverBlue >= 13 || (rGain >= 18 && redOverGreen >= 13))
            ) {
                val strength = if (redOverGreen >= 22 || rGain >= 26) 3 else 2
                return strength or 0x100
            }
            if (greenOverRed >= 4 &&
                greenOverBlue >= 10 &&
                g >= b + 6 &&
                (gGain >= 6 || greenOverRed >= 11)
            ) {
                val strength = if (greenOverRed >= 16 || greenOverBlue >= 18) 3 else 2
                return strength or 0x200
            }
            // Pure green needs stricter absolute and relative margins than yellow-green. Callers
            // can turn it off with includePureGreen, and it only ever gets strength 2.
            if (includePureGreen &&
                g >= 74 &&
                g - r >= 15 &&
                g - b >= 20 &&
                saturation255 >= 58 &&
                greenOverRed >= 13 &&
                greenOverBlue >= 15 &&
                gGain >= 12
            ) {
                return 2 or 0x300
            }
        }

        // This black-ring fallback applies only to backgrounds from 72 to 144, because brighter
        // backgrounds have their own dark-ring rule above.
        if (bgLuma in 72..144 && lumaGain <= -18 && rGain <= -14 && gGain <= -14 && delta <= 32) {
            return 2 or 0x400
        }

        return MARK_NONE
    }

    // ---- 提取出的空中尾段
    data class AirTailSegment(
        val topRow: Int,          // 尾段顶行
        val bottomRow: Int,       // 尾段底行
        val colorRows: Int,       // 彩色行数
        val activeRows: Int,      // 有效行数 (彩色行 + 已验证黑格行)
        val redRows: Int,         // 红色行数
        val yellowGreenRows: Int, // 黄绿行数
        val blackRingRows: Int,   // 已验证黑格行数
        val colorSegments: Int,   // 彩色连续段数
        val alternationCount: Int,// 色带交替次数
        val waveformNcc: Float,   // 与波形模板的最大归一化相关
        val meanCenterX: Float,
        val avgWidthPx: Float,
        val widthStdPx: Float,
        val templateMatchBonus: Float, // 模板匹配加成，不小于 1
        val matchedArchetype: FloatTailArchetype
    )

    /**
     * 从逐行统计中提取最靠上的共轴多色尾段。
     *
     * 先用上下相邻的同轴彩色行验证黑格，再把有效行连成共轴段并合并，
     * 选出上方没有其他共轴尾段的最佳段，剥离倒影与漂身后按色带交替和波形相关判定。
     */
    fun extractUpperAirTail(
        numRows: Int,
        stepPx: Int,
        rowColorActive: BooleanArray,
        rowIsRed: BooleanArray,
        rowHasBlackRing: BooleanArray,
        rowStrength: FloatArray,
        rowCenterX: FloatArray,
        rowWidthPx: IntArray,
        rowBgLuma: IntArray,
        rowWideClutter: BooleanArray,
        maxCoaxialDxPx: Float,
        isFullFrameSearch: Boolean,
        allowSingleColorManual: Boolean = false
    ): AirTailSegment? {
        /**
         * Holds a run of rows. meanX is the average center over its active rows, used for coaxial
         * checks between runs.
         */
        data class RawSeg(var startR: Int, var endR: Int, var colorRows: Int, var activeRows: Int, var meanX: Float)

        /**
         * Fewer than 6 rows cannot hold a tail of the minimum 5-row span after trimming.
         */
        if (numRows < 6) return null

        // 有效行：彩色行，以及上下两行内都有同轴彩色行的黑格行
        val effectiveActive = BooleanArray(numRows)
        val isVerifiedBlackRing = BooleanArray(numRows)

        for (i in 0 until numRows) {
            if (rowColorActive[i]) {
                effectiveActive[i] = true
            } else if (rowHasBlackRing[i] && !rowWideClutter[i]) {
                // 黑格需夹在上下各 2 行以内的同轴彩色行之间
                var hasUpperColor = false
                var hasLowerColor = false
                var refX = rowCenterX[i]

                // The upward scan visits the farther row first. The first coaxial color row it
                // finds becomes the reference for the downward check, so the ring must line up
                // with both neighbors.
                for (u in max(0, i - 2) until i) {
                    if (rowColorActive[u] && abs(rowCenterX[u] - refX) <= maxCoaxialDxPx * 1.25f) {
                        hasUpperColor = true
                        refX = rowCenterX[u]
                        break
                    }
                }

                for (d in (i + 1)..min(numRows - 1, i + 2)) {
                    if (rowColorActive[d] && abs(rowCenterX[d] - refX) <= maxCoaxialDxPx * 1.25f) {
                        hasLowerColor = true
                        break
                    }
                }

                if (hasUpperColor && hasLowerColor) {
                    effectiveActive[i] = true
                    isVerifiedBlackRing[i] = true
                    // A verified ring is raised to strength 2.0 in the caller's array, so it does
                    // not look like a weak gap in stripReflectionAndBody's strength averages.
                    if (rowStrength[i] < 2.0f) {
                        rowStrength[i] = 2.0f
                    }
                }
            }
        }

        // 把有效行连成共轴段，允许最多 maxGapRows 行的间断
        val rawSegs = ArrayList<RawSeg>(8)
        var r = 0
        /**
         * Up to 3 consecutive missed rows are bridged; the 4th miss ends the run, and the outer
         * scan resumes at that row. Rows already passed inside a gap are not revisited as new
         * starts.
         */
        val maxGapRows = 3

        while (r < numRows) {
            if (!effectiveActive[r]) {
                r++
                continue
            }
            val sStart = r
            var sEnd = r
            var cRows = 0
            var aRows = 0
            var xSum = 0f
            var gap = 0
            var lastX = rowCenterX[r]

            while (r < numRows) {
                // Each row is compared to a smoothed center rather than the first row, so a gently
                // tilted tail stays in one run.
                if (effectiveActive[r] && abs(rowCenterX[r] - lastX) <= maxCoaxialDxPx * 1.35f) {
                    sEnd = r
                    aRows++
                    if (rowColorActive[r]) cRows++
                    xSum += rowCenterX[r]
                    // Exponential smoothing: with lastX 100 and a row at 105, the new reference is
                    // 102.
                    lastX = rowCenterX[r] * 0.4f + lastX * 0.6f
                    gap = 0
                } else {
                    gap++
                    if (gap > maxGapRows) break
                }
                r++
            }

            // Runs with fewer than 2 color rows are dropped, for example a lone black ring or a
            // single colored row.
            if (cRows >= 2 && aRows >= 2) {
                rawSegs.add(RawSeg(sStart, sEnd, cRows, aRows, xSum / aRows))
            }
        }

        if (rawSegs.isEmpty()) return null

        // ---- 合并相邻段：间隔不超过 4 行、中心偏移在 1.15 倍共轴容差内、且中间没有宽干扰行
        val mergedSegs = ArrayList<RawSeg>(rawSegs.size)
        var current = rawSegs[0]
        for (i in 1 until rawSegs.size) {
            val next = rawSegs[i]
            // gapBetween counts the rows strictly between the two runs; runs that touch give 0.
            val gapBetween = next.startR - current.endR - 1
            val dx = abs(next.meanX - current.meanX)
            
            var clutterBetween = 0
            // Any wide-clutter row in the gap blocks merging, however short the gap.
            for (gr in (current.endR + 1) until next.startR) {
                if (rowWideClutter[gr]) clutterBetween++
            }
            
            // The merged center is weighted by active rows; for example, runs of 6 rows at 100 and
            // 2 rows at 108 merge to 102.
            if (gapBetween <= 4 && dx <= maxCoaxialDxPx * 1.15f && clutterBetween == 0) {
                val totalA = current.activeRows + next.activeRows
                current = RawSeg(
                    startR = current.startR,
                    endR = next.endR,
                    colorRows = current.colorRows + next.colorRows,
                    activeRows = totalA,
                    meanX = (current.meanX * current.activeRows + next.meanX * next.activeRows) / totalA
                )
            } else {
                mergedSegs.add(current)
                current = next
            }
        }
        mergedSegs.add(current)

        // 选出最佳段：上方没有共轴尾段，按彩色行、有效行和靠上程度评分
        var bestSeg: RawSeg? = null
        var bestScore = -1f
        for ((idx, seg) in mergedSegs.withIndex()) {
            // Segments are in top-to-bottom order, so the earlier ones checked below lie above
            // this one.
            if (seg.colorRows < 3 || seg.activeRows < 4) continue

            // 上方已有共轴彩色段时，当前段视为倒影或漂身
            var hasUpperCoaxialAirTail = false
            // An upper run with 3 or more color rows blocks this one even if that run failed the
            // size check itself.
            for (u in 0 until idx) {
                val upper = mergedSegs[u]
                if (upper.colorRows >= 3) {
                    val dx = abs(upper.meanX - seg.meanX)
                    if (dx <= maxCoaxialDxPx * 1.4f) {
                        hasUpperCoaxialAirTail = true
                        break
                    }
                }
            }
            if (hasUpperCoaxialAirTail) continue

            // 越靠上的段加成越高
            val upperPositionBonus = 1.25f - (seg.startR.toFloat() / numRows.coerceAtLeast(1)) * 0.35f
            val score = (seg.colorRows * 3f + seg.activeRows * 1.5f) * upperPositionBonus

            if (score > bestScore) {
                bestScore = score
                bestSeg = seg
            }
        }

        var best = bestSeg ?: return null
        /**
         * Leading rows that are only black rings are trimmed so the tail starts on color. The
         * stale counts do not matter, because all statistics are recounted below over the trimmed
         * range.
         */
        while (best.startR < best.endR && !rowColorActive[best.startR]) {
            best = RawSeg(best.startR + 1, best.endR, best.colorRows, best.activeRows, best.meanX)
        }

        // 剥离水中倒影与漂身，得到尾段底行
        val airBottomR = stripReflectionAndBody(
            segStartR = best.startR,
            segEndR = best.endR,
            effectiveActive = effectiveActive,
            rowColorActive = rowColorActive,
            rowIsRed = rowIsRed,
            isVerifiedBlackRing = isVerifiedBlackRing,
            rowStrength = rowStrength,
            rowCenterX = rowCenterX,
            rowWidthPx = rowWidthPx,
            rowBgLuma = rowBgLuma,
            isFullFrameSearch = isFullFrameSearch
        )

        // 统计尾段特征
        var colorRows = 0
        var activeRows = 0
        var redRows = 0
        var ygRows = 0
        var blackRows = 0
        var redRuns = 0
        var ygRuns = 0
        var curRunType = 0
        var curRunLen = 0
        var xSum = 0f
        var widthSum = 0
        var alternations = 0
        var prevBandType = 0

        /**
         * A run of one color ends at a color change or at any non-color row, including a verified
         * ring. The last open run is flushed after the loop.
         */
        for (ri in best.startR..airBottomR) {
            if (rowColorActive[ri] && effectiveActive[ri]) {
                // 统计同色连续段
                val cType = if (rowIsRed[ri]) 1 else 2
                if (cType == curRunType) {
                    curRunLen++
                } else {
                    if (curRunLen >= 1) {
                        when (curRunType) {
                            1 -> redRuns++
                            2 -> ygRuns++
                        }
                    }
                    curRunType = cType
                    curRunLen = 1
                }
            } else {
                if (curRunLen >= 1) {
                    when (curRunType) {
                        1 -> redRuns++
                        2 -> ygRuns++
                    }
                }
                curRunType = 0
                curRunLen = 0
            }

            if (effectiveActive[ri]) {
                activeRows++
                xSum += rowCenterX[ri]
                widthSum += rowWidthPx[ri].coerceAtLeast(stepPx)

                // 色带类别：4 黑格，1 红，2 黄绿
                val curBand = if (isVerifiedBlackRing[ri]) 4 else if (rowColorActive[ri] && rowIsRed[ri]) 1 else if (rowColorActive[ri]) 2 else 0

                if (rowColorActive[ri]) {
                    colorRows++
                    if (rowIsRed[ri]) redRows++ else ygRows++
                } else if (isVerifiedBlackRing[ri]) {
                    blackRows++
                }

                // 相邻色带类别不同时记一次交替
                if (curBand != 0 && prevBandType != 0 && curBand != prevBandType) {
                    alternations++
                }
                if (curBand != 0) {
                    prevBandType = curBand
                }
            }
        }
        if (curRunLen >= 1) {
            when (curRunType) {
                1 -> redRuns++
                2 -> ygRuns++
            }
        }

        val totalColorRuns = redRuns + ygRuns
        val spanRows = airBottomR - best.startR + 1

        /**
         * The segment must still be at least 5 rows long with 4 color rows after the reflection
         * and body were stripped.
         */
        if (activeRows < 4 || colorRows < 4 || spanRows < 5) {
            return null
        }

        val activeDensity = activeRows.toFloat() / spanRows
        val waveformNcc = computeMaxWaveformNcc(best.startR, airBottomR, effectiveActive, rowColorActive, rowIsRed)

        // 多色带判定
        val multiBandPass: Boolean
        if (isFullFrameSearch) {
            // 全画面搜索：要求红与黄绿都出现、交替充分且波形相关足够
            val isDenseA = redRows >= 2 && ygRows >= 2
            val isDenseB = redRows >= 3 && ygRows >= 1 && blackRows >= 1
            // A full-frame search demands both colors, several alternations, at least 44 percent
            // active rows and a waveform similarity of 0.34 or more.
            multiBandPass = redRuns >= 1 && ygRuns >= 1 &&
                (isDenseA || isDenseB) &&
                (totalColorRuns >= 3 || blackRows >= 1) &&
                alternations >= 2 &&
                activeDensity >= 0.44f &&
                waveformNcc >= 0.34f
        } else {
            // 局部搜索：门槛放宽
            val multiBandBase = ((redRuns >= 1 && ygRuns >= 1) || (totalColorRuns >= 2 && (blackRows >= 1 || alternations >= 2))) &&
                alternations >= 1 && waveformNcc >= 0.24f
            
            // 允许单色尾段时，只要彩色行和密度足够即可通过
            val manualSinglePass = allowSingleColorManual && colorRows >= 3 && activeRows >= 3 && activeDensity >= 0.42f
            
            multiBandPass = multiBandBase || manualSinglePass
        }
        if (!multiBandPass) return null

        val avgWidthPx = (widthSum.toFloat() / activeRows).coerceAtLeast(2f)
        var widthVarSum = 0f
        for (ri in best.startR..airBottomR) {
            if (effectiveActive[ri] && rowColorActive[ri]) {
                val dw = rowWidthPx[ri].coerceAtLeast(stepPx) - avgWidthPx
                widthVarSum += dw * dw
            }
        }
        /**
         * The spread is measured over color rows only, against a mean that also includes ring
         * rows. Widths below stepPx are raised to stepPx, as in the mean.
         */
        val widthStdPx = sqrt(widthVarSum / colorRows.coerceAtLeast(1))
        /**
         * Example: 20 rows at a 2 px step with a mean width of 6 px gives an aspect ratio of about
         * 6.67.
         */
        val aspectRatio = (spanRows * stepPx).toFloat() / avgWidthPx

        // ---- 匹配漂尾原型 ----
        val matchedArchetype = if (aspectRatio >= 5.0f && redRows >= 2 && ygRows >= 1 && alternations >= 3) {
            ARCHETYPES[0] // 长尾细身多目漂
        } else if (redRows >= 2 && ygRows >= 1 && alternations >= 2) {
            ARCHETYPES[1] // 加粗醒目扁尾/豆尾漂
        } else if (redRows >= 2 && ygRows >= 1) {
            ARCHETYPES[2] // 短尾枣核/行程漂
        } else if (blackRows >= 1 && alternations >= 2) {
            ARCHETYPES[3] // 强反光背景彩目黑格漂尾
        } else {
            ARCHETYPES[4] // 夜光电子漂/光纤尾
        }

        // 红黄绿齐全、有黑格、交替多、波形相关高时加成
        val templateMatchBonus = 1.0f + (if (redRows >= 2 && ygRows >= 1) 0.30f else 0f) +
                (if (blackRows >= 1) 0.20f else 0f) +
                (kotlin.math.min(alternations * 0.08f, 0.32f)) +
                (waveformNcc * 0.45f)

        return AirTailSegment(
            topRow = best.startR,
            bottomRow = airBottomR,
            colorRows = colorRows,
            activeRows = activeRows,
            redRows = redRows,
            yellowGreenRows = ygRows,
            blackRingRows = blackRows,
            colorSegments = totalColorRuns,
            alternationCount = alternations,
            waveformNcc = waveformNcc,
            meanCenterX = xSum / activeRows,
            avgWidthPx = avgWidthPx,
            widthStdPx = widthStdPx,
            templateMatchBonus = templateMatchBonus,
            matchedArchetype = matchedArchetype
        )
    }

    /**
     * 在段内确定空中尾段的底行。
     * 先在尾身突然变宽处截断漂身，再根据倒影特征在中部选择切割行。
     */
    private fun stripReflectionAndBody(
        segStartR: Int,
        segEndR: Int,
        effectiveActive: BooleanArray,
        rowColorActive: BooleanArray,
        rowIsRed: BooleanArray,
        isVerifiedBlackRing: BooleanArray,
        rowStrength: FloatArray,
        rowCenterX: FloatArray,
        rowWidthPx: IntArray,
        rowBgLuma: IntArray,
        isFullFrameSearch: Boolean
    ): Int {
        // 去掉段尾的非彩色行
        var end = segEndR
        // Trailing non-color rows are dropped, but the segment always keeps at least its first 4
        // rows.
        while (end > segStartR + 3 && !rowColorActive[end]) {
            end--
        }
        val span = end - segStartR + 1
        // Segments shorter than 7 rows are too short to hold both a body and a reflection, so only
        // the trimmed end is returned.
        if (span < 7) return end

        // ---- 宽度突变：以上部平均宽度为基准检测漂身
        val upperSampleEnd = (segStartR + (span * 0.42f).toInt()).coerceAtLeast(segStartR + 3)
        var upperWidthSum = 0
        var upperWidthCnt = 0
        for (r in segStartR..upperSampleEnd) {
            if (rowColorActive[r] && rowWidthPx[r] > 0) {
                upperWidthSum += rowWidthPx[r]
                upperWidthCnt++
            }
        }
        val airTailAvgWidth = if (upperWidthCnt > 0) upperWidthSum.toFloat() / upperWidthCnt else 4.0f
        // The threshold is the larger of a ratio and a fixed margin. A 4 px tail allows 8 px,
        // while a 10 px tail allows 16.5 px.
        val maxAllowedTailWidth = max(1.65f * airTailAvgWidth, airTailAvgWidth + 4.0f)

        for (r in (segStartR + 4)..end) {
            val wNow = rowWidthPx[r]
            val wNext = if (r + 1 <= end) rowWidthPx[r + 1] else wNow
            // 连续两行超宽视为进入漂身，在其上方最近的彩色行截断
            if (wNow > maxAllowedTailWidth && wNext > maxAllowedTailWidth * 0.9f) {
                var cutR = r - 1
                while (cutR > segStartR + 3 && !rowColorActive[cutR]) {
                    cutR--
                }
                end = cutR
                break
            }
        }

        val curSpan = end - segStartR + 1
        // Below 8 rows there is too little left to split into upper and lower halves for
        // reflection tests.
        if (curSpan < 8) return end

        // ---- 上下半段的强度与交替统计
        val midR = (segStartR + end) / 2
        var upperSum = 0f
        var upperCnt = 0
        var lowerSum = 0f
        var lowerCnt = 0
        var upperAlternations = 0
        var lowerAlternations = 0
        var prevBand = 0
        var colorSegments = 0
        var inColorSeg = false
        var isSymmetricDoubleChain = false

        for (r in segStartR..end) {
            if (rowColorActive[r] && effectiveActive[r]) {
                if (!inColorSeg) {
                    colorSegments++
                    inColorSeg = true
                }
            } else {
                inColorSeg = false
            }

            if (!effectiveActive[r]) continue

            // 色带类别：4 黑格，1 红，2 黄绿
            val band = if (isVerifiedBlackRing[r]) 4 else if (rowColorActive[r] && rowIsRed[r]) 1 else if (rowColorActive[r]) 2 else 0
            if (band != 0 && prevBand != 0 && band != prevBand) {
                if (r <= midR) upperAlternations++ else lowerAlternations++
            }
            if (band != 0) prevBand = band

            if (r <= midR) {
                upperSum += rowStrength[r]
                upperCnt++
            } else {
                lowerSum += rowStrength[r]
                lowerCnt++
            }
        }

        if (upperCnt >= 3 && lowerCnt >= 2) {
            val upperAvg = upperSum / upperCnt
            val lowerAvg = lowerSum / lowerCnt

            // ---- 顶部、腰部、底部三个区的平均强度
            val z1End = segStartR + (curSpan * 0.32f).toInt()
            val z2Start = segStartR + (curSpan * 0.36f).toInt()
            val z2End = segStartR + (curSpan * 0.64f).toInt()
            val z3Start = end - (curSpan * 0.32f).toInt()
            
            var topZoneSum = 0f
            var topZoneCnt = 0
            var waistZoneSum = 0f
            var waistZoneCnt = 0
            var botZoneSum = 0f
            var botZoneCnt = 0
            
            for (r in segStartR..end) {
                val s = if (effectiveActive[r]) rowStrength[r] else 0f
                if (r <= z1End) {
                    topZoneSum += s
                    topZoneCnt++
                }
                if (r in z2Start..z2End) {
                    waistZoneSum += s
                    waistZoneCnt++
                }
                if (r >= z3Start) {
                    botZoneSum += s
                    botZoneCnt++
                }
            }
            val topZoneAvg = if (topZoneCnt > 0) topZoneSum / topZoneCnt else upperAvg
            val waistZoneAvg = if (waistZoneCnt > 0) waistZoneSum / waistZoneCnt else upperAvg
            val botZoneAvg = if (botZoneCnt > 0) botZoneSum / botZoneCnt else lowerAvg

            // ---- 上下两半中心线斜率相反时视为在水面处折返 (V 形)
            val topX = rowCenterX[segStartR]
            val midX = rowCenterX[midR]
            val botX = rowCenterX[end]
            
            // The slopes are in pixels of center shift per row. A V bend needs the slopes to
            // differ by 0.13 or more and to have opposite signs or be near zero.
            val upperSlope = (midX - topX) / (midR - segStartR).coerceAtLeast(1)
            val lowerSlope = (botX - midX) / (end - midR).coerceAtLeast(1)
            val hasVBend = abs(upperSlope - lowerSlope) >= 0.13f && upperSlope * lowerSlope <= 0.01f

            // 段内平均背景亮度
            var bgLumaSum = 0L
            var bgLumaCnt = 0
            for (r in segStartR..end) {
                bgLumaSum += rowBgLuma[r].toLong()
                bgLumaCnt++
            }
            // The loop always covers at least 8 rows, so the fallback of 128 applies only in form.
            val meanSegBgLuma = if (bgLumaCnt > 0) (bgLumaSum / bgLumaCnt).toInt() else 128
            
            val isUpperSegmentedLowerSmeared = upperAlternations >= 1 && lowerAlternations == 0 && curSpan >= 9
            // A lower half that is weaker than the upper half by more than a set margin is taken
            // as a dimmed reflection. The margin is stricter in full-frame search (94 percent)
            // than in local search (82 percent).
            val isFresnelAttenuated = lowerAvg < (if (isFullFrameSearch) 0.94f else 0.82f) * upperAvg
            // A reflection test: both ends are stronger than a dim waist, which is read as a
            // waterline between the tail and its mirror image.
            val isHourglassReflection = topZoneAvg > 1.18f * waistZoneAvg && botZoneAvg > 1.04f * waistZoneAvg
            
            // 暗背景下下半段仍有交替且强度不衰减，视为直接可见的尾段而非倒影
            val isDarkDirectSegmentedTail = meanSegBgLuma <= 40 && lowerAlternations >= 1 && lowerAvg >= 0.72f * upperAvg && !hasVBend
            if (isFullFrameSearch && !isDarkDirectSegmentedTail) {
                // 全画面搜索时，较长或分段较多的段按尾段与倒影对称的双链处理
                if (colorSegments >= 4 || curSpan >= 10) {
                    if (upperCnt >= 4) {
                        isSymmetricDoubleChain = true
                    }
                }
            }

            if (isUpperSegmentedLowerSmeared || isFresnelAttenuated || hasVBend || isHourglassReflection || isSymmetricDoubleChain) {
                // ---- 在中部窗口内选强度最低、背景亮度跳变最大的行作为切割点
                val wStart = (segStartR + (curSpan * 0.38f).toInt()).coerceAtLeast(segStartR + 4)
                val wEnd = (segStartR + (curSpan * 0.58f).toInt()).coerceAtMost(end - 2)
                var bestCutR = (segStartR + (curSpan * 0.48f).toInt()).coerceIn(segStartR + 4, end - 1)
                var minLocalCost = Float.MAX_VALUE
                
                for (r in wStart..wEnd) {
                    val eNow = if (rowColorActive[r]) rowStrength[r] else 0f
                    val eNext = if (r + 1 <= end && rowColorActive[r + 1]) rowStrength[r + 1] * 0.5f else 0f
                    // r is always at least segStartR + 4, so r - 1 stays inside the segment. The
                    // luma step spans the rows on both sides of r.
                    val bgStep = if (r + 1 <= end) abs(rowBgLuma[r + 1] - rowBgLuma[r - 1]).toFloat() else 0f
                    // A low cost means a weak row next to a background jump. Example: an empty row
                    // with an empty next row and a luma step of 50 costs -6.
                    val cost = eNow + eNext - 0.12f * bgStep
                    if (cost < minLocalCost) {
                        minLocalCost = cost
                        bestCutR = r
                    }
                }
                
                // The cut moves up to the nearest color row, so the returned bottom row is always
                // a color row unless it reaches the 4-row floor.
                while (bestCutR > segStartR + 3 && !rowColorActive[bestCutR]) {
                    bestCutR--
                }
                return bestCutR
            }
        }

        return end
    }
}
