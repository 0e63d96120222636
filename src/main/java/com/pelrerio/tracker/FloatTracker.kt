/*
 * Finds the float's coloured tail in camera crops, follows it from frame to frame and judges bites.
 *
 * detect analyses one box crop row by row: each row's water colour comes from its left and right
 * edge strips, every sampled pixel goes through FloatTailDatabase.classifyAndScorePixel, and the
 * row summaries (narrowest strong colour run, black-ring run, strength, centre, width, background
 * luma, wide clutter) go to FloatTailDatabase.extractUpperAirTail. autoDetectFloatRect runs the
 * same analysis over overlapping vertical strips of a full-frame search crop and returns a box in
 * view coordinates around the best tail. computeState turns a detection and the calibrated
 * baseline into smoothed motion, a bite probability, a voice stage and a watch level.
 *
 * Units: positions are fractions of the crop (0 = top/left, 1 = bottom/right). Motion is "up
 * positive": deltaFromBaseline, velocityY (per frame) and accelerationY (per frame²) are negative
 * when the float sinks. Bite feature vectors scale vertical motion to a reference exposed height
 * of 0.25 of the crop, so a float seen large or small gives comparable values. A history of the
 * last ~4 s of valid frames (56 frames at ~14 fps) feeds the live feature vector (last ~3 s) and
 * the retrospective ones used for training.
 */
package com.pelrerio.tracker

import android.graphics.Bitmap
import com.pelrerio.learning.BiteFeatureVector
import com.pelrerio.learning.BiteLearningEngine
import com.pelrerio.learning.FishSpeciesProfile
import com.pelrerio.selection.SelectionRect
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 浮漂识别、跟踪与咬钩判定。
 * 逐行分析框内画面提取漂尾，平滑位置后与校准基线比较，结合速度、加速度、连吃口、走漂、
 * 变色与自学习库给出咬钩概率和播报阶段。
 */
class FloatTracker {

    private companion object {
        /** About 4 s at ~14 fps: the window a bite is learned from. */
        const val HISTORY_FRAMES = 56
        /** About 3 s: the window of the live feature vector and of a learned false alarm. */
        const val WINDOW_FRAMES = 42
        /** Exposed height (crop fraction) that feature amplitudes are scaled to. */
        const val REF_EXPOSED = 0.25f
        /** Rows of background colour compared between frames for backgroundDelta. */
        const val BG_BINS = 24
        /** After this many invalid frames in a row, smoothing restarts on the next valid one. */
        const val RESEED_AFTER_MISSES = 3
    }

    /** One valid frame of the motion history; crop fractions, up positive. */
    private class Frame(val delta: Float, val velocity: Float, val accel: Float, val dx: Float)

    /** Per-row summaries of one analysed strip, in the form extractUpperAirTail takes them. */
    private class RowAnalysis(val numRows: Int, val step: Int) {
        val colorActive = BooleanArray(numRows)
        val isRed = BooleanArray(numRows)
        val blackRing = BooleanArray(numRows)
        val strength = FloatArray(numRows)
        val centerX = FloatArray(numRows)
        val widthPx = IntArray(numRows)
        val bgLuma = IntArray(numRows)
        val wideClutter = BooleanArray(numRows)
        val redHits = IntArray(numRows)
        val greenHits = IntArray(numRows)
        val bgR = IntArray(numRows)
        val bgG = IntArray(numRows)
        val bgB = IntArray(numRows)
        var ripple = 0f
        var maxCoaxialDxPx = 3f
        var segment: FloatTailDatabase.AirTailSegment? = null
    }

    private val history = ArrayDeque<Frame>()
    private var smoothedY = Float.NaN
    private var smoothedTopY = 0.5f
    private var smoothedX = 0.5f
    private var smoothedExposed = 0f
    private var smoothedColor = 0.5f
    private var baselineX = Float.NaN
    private var preCalBaseY = Float.NaN
    private var lastVelocity = 0f
    private var lastAccel = 0f
    private var missedFrames = 0
    private var activeFrames = 0
    /** Background colour of the previous detect call, BG_BINS rows × RGB, 0..1. */
    private var prevBgBins: FloatArray? = null

    // ── 检测 ─────────────────────────────────────────────────────────────

    /**
     * Finds the float tail in one box crop. topY/centerY/bottomY/centerX/exposedHeight are crop
     * fractions; confidence is 0 without a tail (isValid is confidence >= 0.14). redGreenRatio is
     * the red share of the tail's colour pixels (0..1), bgLuma the mean water luma (0..1),
     * bgColorRatio the water's blue / (red + blue) (0..1), backgroundDelta the mean change of the
     * row background colours since the previous call (0..1, about 0.01 on steady water),
     * sharpness the edge steepness across the tail (0..1, -1 without a tail), rippleEnergy the
     * mean luma spread of the edge strips (0..1), costMs the time taken.
     */
    fun detect(bitmap: Bitmap, isManualSelection: Boolean): DetectionResult {
        val t0 = System.nanoTime()
        val w = bitmap.width
        val h = bitmap.height
        if (bitmap.isRecycled || w < 8 || h < 12) {
            return DetectionResult(0.5f, 0.5f, 0.5f, 0.5f, 0f, 0f, costMs = elapsedMs(t0))
        }
        val px = IntArray(w * h)
        bitmap.getPixels(px, 0, w, 0, 0, w, h)
        val step = if (max(w, h) > 240) 2 else 1
        val a = analyze(px, w, h, 0, w, step, fullFrame = false, allowSingle = isManualSelection, includePureGreen = true)

        // 背景：均值亮度、蓝红比例，以及与上一帧的逐行色差
        var sr = 0L
        var sg = 0L
        var sb = 0L
        var sl = 0L
        for (r in 0 until a.numRows) {
            sr += a.bgR[r]; sg += a.bgG[r]; sb += a.bgB[r]; sl += a.bgLuma[r]
        }
        val rows = a.numRows.coerceAtLeast(1)
        val bgLuma = sl.toFloat() / rows / 255f
        val bgColorRatio = sb.toFloat() / (sr + sb).coerceAtLeast(1L)
        val bins = FloatArray(BG_BINS * 3)
        for (i in 0 until BG_BINS) {
            val r = ((i + 0.5f) * a.numRows / BG_BINS).toInt().coerceIn(0, a.numRows - 1)
            bins[i * 3] = a.bgR[r] / 255f
            bins[i * 3 + 1] = a.bgG[r] / 255f
            bins[i * 3 + 2] = a.bgB[r] / 255f
        }
        val prev = prevBgBins
        val backgroundDelta = if (prev == null) 0f else {
            var s = 0f
            for (i in bins.indices) s += abs(bins[i] - prev[i])
            s / bins.size
        }
        prevBgBins = bins

        val seg = a.segment ?: return DetectionResult(
            topY = 0.5f, centerY = 0.5f, bottomY = 0.5f, centerX = 0.5f, exposedHeight = 0f, confidence = 0f,
            backgroundDelta = backgroundDelta, bgLuma = bgLuma, bgColorRatio = bgColorRatio,
            rippleEnergy = a.ripple, costMs = elapsedMs(t0)
        )

        val topY = (seg.topRow * step).toFloat() / h
        val bottomY = min(h, (seg.bottomRow + 1) * step).toFloat() / h
        var red = 0
        var green = 0
        for (r in seg.topRow..seg.bottomRow) {
            red += a.redHits[r]; green += a.greenHits[r]
        }
        val span = (seg.bottomRow - seg.topRow + 1).toFloat()
        // 置信度：有效行密度、波形相关、模板加成与彩色行数共同决定，找到尾段时不低于 0.15
        val confidence = (0.22f +
            0.28f * (seg.activeRows / span).coerceAtMost(1f) +
            0.25f * seg.waveformNcc +
            0.15f * ((seg.templateMatchBonus - 1f) / 1.27f).coerceIn(0f, 1f) +
            0.10f * (seg.colorRows / 12f).coerceAtMost(1f)).coerceIn(0.15f, 0.99f)
        return DetectionResult(
            topY = topY,
            centerY = (topY + bottomY) * 0.5f,
            bottomY = bottomY,
            centerX = (seg.meanCenterX / w).coerceIn(0f, 1f),
            exposedHeight = bottomY - topY,
            confidence = confidence,
            backgroundDelta = backgroundDelta,
            redGreenRatio = if (red + green > 0) red.toFloat() / (red + green) else 0.5f,
            bgLuma = bgLuma,
            bgColorRatio = bgColorRatio,
            sharpness = sharpness(px, w, h, seg, step),
            rippleEnergy = a.ripple,
            costMs = elapsedMs(t0)
        )
    }

    /**
     * Searches a full-frame crop for the best float tail (isFullFrameSearch = true, strips of a
     * quarter of the width overlapping by half). searchRegion is the normalized view area the
     * bitmap shows. The box is about 4× the tail width wide (at least 0.08) and about twice the
     * tail's height tall (at least 0.12) with the tail top a fifth of the way down, kept inside
     * searchRegion; null when no tail is found.
     */
    fun autoDetectFloatRect(searchBitmap: Bitmap, searchRegion: SelectionRect, nightModeEnabled: Boolean): SelectionRect? {
        val w = searchBitmap.width
        val h = searchBitmap.height
        if (searchBitmap.isRecycled || w < 24 || h < 24) return null
        val px = IntArray(w * h)
        searchBitmap.getPixels(px, 0, w, 0, 0, w, h)
        val step = if (max(w, h) > 240) 2 else 1
        val stripW = max(48, w / 4).coerceAtMost(w)
        val stride = max(1, stripW / 2)

        // 白天不收纯绿 (水草/树叶)，夜间收纯绿 (夜光尾)
        var best: RowAnalysis? = null
        var bestScore = 0f
        var x0 = 0
        while (true) {
            val x1 = min(w, x0 + stripW)
            val a = analyze(px, w, h, x0, x1, step, fullFrame = true, allowSingle = false, includePureGreen = nightModeEnabled)
            a.segment?.let { s ->
                val score = (s.colorRows + 0.5f * s.activeRows) * s.templateMatchBonus * (0.6f + s.waveformNcc)
                if (score > bestScore) {
                    bestScore = score
                    best = a
                }
            }
            if (x1 >= w) break
            x0 += stride
        }
        val a = best ?: return null
        val seg = a.segment ?: return null

        // 全画面模式会把长尾段按倒影对半截断，向下延伸共轴链以估计完整可见长度
        var chainEnd = seg.bottomRow
        var lastX = a.centerX[seg.bottomRow]
        var gap = 0
        val maxChainEnd = seg.bottomRow + 3 * (seg.bottomRow - seg.topRow + 1)
        var r = seg.bottomRow + 1
        while (r < a.numRows && r <= maxChainEnd) {
            if ((a.colorActive[r] || a.blackRing[r]) && abs(a.centerX[r] - lastX) <= a.maxCoaxialDxPx * 1.4f) {
                chainEnd = r
                lastX = a.centerX[r]
                gap = 0
            } else if (++gap > 3) {
                break
            }
            r++
        }

        val rw = searchRegion.width
        val rh = searchRegion.height
        val tailTopV = searchRegion.top + (seg.topRow * step).toFloat() / h * rh
        val tailH = ((seg.bottomRow - seg.topRow + 1) * step).toFloat() / h * rh
        val chainH = ((chainEnd - seg.topRow + 1) * step).toFloat() / h * rh
        val cxV = searchRegion.left + seg.meanCenterX / w * rw
        val boxW = (seg.avgWidthPx / w * rw * 4f).coerceIn(0.08f, 0.4f).coerceAtMost(rw)
        val boxH = max(tailH * 2.2f, chainH * 1.4f).coerceIn(0.12f, 0.6f).coerceAtMost(rh)
        val left = clampInto(cxV - boxW * 0.5f, searchRegion.left, searchRegion.right - boxW)
        val top = clampInto(tailTopV - boxH * 0.2f, searchRegion.top, searchRegion.bottom - boxH)
        val rect = SelectionRect(left, top, left + boxW, top + boxH).normalize()
        return if (rect.isValid()) rect else null
    }

    /**
     * Row analysis of columns x0 until x1: background from the strip's edge strips (16% each
     * side), pixels classified every `step` px, the strongest colour run per row (runs join across
     * one missed sample), a black-ring run for rows without colour, then extractUpperAirTail.
     */
    private fun analyze(
        px: IntArray, w: Int, h: Int, x0: Int, x1: Int, step: Int,
        fullFrame: Boolean, allowSingle: Boolean, includePureGreen: Boolean
    ): RowAnalysis {
        val numRows = h / step
        val a = RowAnalysis(numRows, step)
        val sw = x1 - x0
        val edge = max(4, (sw * 0.16f).toInt()).coerceAtMost(sw / 2)
        val scanFrom = x0 + edge / 2
        val scanTo = x1 - edge / 2
        val maxNarrowPx = max(8, (sw * 0.38f).toInt())
        val joinGapPx = 2 * step + 1
        a.maxCoaxialDxPx = max(3f, max(2f * step, sw * 0.03f))
        val darkCenters = FloatArray(8)
        val darkWidths = IntArray(8)
        var carryX = (x0 + x1) * 0.5f
        var lastColorRow = -10
        var rippleSum = 0f

        for (r in 0 until numRows) {
            val off = r * step * w
            var rs = 0
            var gs = 0
            var bs = 0
            var n = 0
            var x = 0
            while (x < edge) {
                val p1 = px[off + x0 + x]
                val p2 = px[off + x1 - 1 - x]
                rs += ((p1 shr 16) and 0xFF) + ((p2 shr 16) and 0xFF)
                gs += ((p1 shr 8) and 0xFF) + ((p2 shr 8) and 0xFF)
                bs += (p1 and 0xFF) + (p2 and 0xFF)
                n += 2
                x += step
            }
            val br = rs / n
            val bgc = gs / n
            val bb = bs / n
            val bl = (77 * br + 150 * bgc + 29 * bb) shr 8
            a.bgR[r] = br; a.bgG[r] = bgc; a.bgB[r] = bb; a.bgLuma[r] = bl
            var dev = 0
            x = 0
            while (x < edge) {
                dev += abs(luma(px[off + x0 + x]) - bl) + abs(luma(px[off + x1 - 1 - x]) - bl)
                x += step
            }
            rippleSum += dev.toFloat() / n

            // 彩色连续段与黑格连续段
            var runStart = -1
            var runEnd = -1
            var runScore = 0
            var runWx = 0f
            var runRed = 0
            var runGreen = 0
            var runCount = 0
            var bestStart = 0
            var bestEnd = -1
            var bestScore = 0
            var bestWx = 0f
            var bestRed = 0
            var bestGreen = 0
            var bestCount = 0
            var colourRuns = 0
            var dStart = -1
            var dEnd = -1
            var nDark = 0
            fun closeColourRun() {
                if (runStart < 0) return
                colourRuns++
                if (runScore > bestScore) {
                    bestStart = runStart; bestEnd = runEnd; bestScore = runScore; bestWx = runWx
                    bestRed = runRed; bestGreen = runGreen; bestCount = runCount
                }
                runStart = -1; runScore = 0; runWx = 0f; runRed = 0; runGreen = 0; runCount = 0
            }
            fun closeDarkRun() {
                if (dStart < 0) return
                if (nDark < darkCenters.size) {
                    darkCenters[nDark] = (dStart + dEnd) * 0.5f
                    darkWidths[nDark] = dEnd - dStart + step
                    nDark++
                }
                dStart = -1
            }
            x = scanFrom
            while (x < scanTo) {
                val packed = FloatTailDatabase.classifyAndScorePixel(px[off + x], br, bgc, bb, bl, includePureGreen)
                val score = packed and 0xFF
                val cat = (packed shr 8) and 0xFF
                if (cat in FloatTailDatabase.MARK_RED_ORANGE..FloatTailDatabase.MARK_PURE_GREEN && score >= 2) {
                    if (runStart >= 0 && x - runEnd > joinGapPx) closeColourRun()
                    if (runStart < 0) runStart = x
                    runEnd = x
                    runScore += score
                    runWx += x * score.toFloat()
                    if (cat == FloatTailDatabase.MARK_RED_ORANGE) runRed++ else runGreen++
                    runCount++
                } else if (cat == FloatTailDatabase.MARK_BLACK_RING) {
                    if (dStart >= 0 && x - dEnd > joinGapPx) closeDarkRun()
                    if (dStart < 0) dStart = x
                    dEnd = x
                }
                x += step
            }
            closeColourRun()
            closeDarkRun()

            if (bestScore > 0) {
                val width = bestEnd - bestStart + step
                if (width > maxNarrowPx || colourRuns >= 4) {
                    a.wideClutter[r] = true
                } else if (bestScore >= 3) {
                    a.colorActive[r] = true
                    a.isRed[r] = bestRed >= bestGreen
                    a.centerX[r] = bestWx / bestScore
                    a.widthPx[r] = width
                    a.redHits[r] = bestRed
                    a.greenHits[r] = bestGreen
                    val fill = (bestCount * step / width.toFloat()).coerceAtMost(1f)
                    a.strength[r] = bestScore.toFloat() / bestCount * fill
                    lastColorRow = r
                }
            }
            if (!a.colorActive[r] && !a.wideClutter[r] && nDark > 0) {
                // 取与上方最近彩色行同轴的黑格段，否则取最宽的一段
                val ref = if (r - lastColorRow <= 2) a.centerX[lastColorRow] else Float.NaN
                var pick = 0
                for (i in 1 until nDark) {
                    val better = if (ref.isNaN()) darkWidths[i] > darkWidths[pick]
                    else abs(darkCenters[i] - ref) < abs(darkCenters[pick] - ref)
                    if (better) pick = i
                }
                if (darkWidths[pick] <= maxNarrowPx) {
                    a.blackRing[r] = true
                    a.centerX[r] = darkCenters[pick]
                    a.widthPx[r] = darkWidths[pick]
                }
            }
            // 无效行沿用上一行中心，避免 0 值中心被当作折线
            if (a.colorActive[r] || a.blackRing[r]) carryX = a.centerX[r] else a.centerX[r] = carryX
        }
        a.ripple = rippleSum / numRows.coerceAtLeast(1) / 255f
        a.segment = FloatTailDatabase.extractUpperAirTail(
            numRows = numRows,
            stepPx = step,
            rowColorActive = a.colorActive,
            rowIsRed = a.isRed,
            rowHasBlackRing = a.blackRing,
            rowStrength = a.strength,
            rowCenterX = a.centerX,
            rowWidthPx = a.widthPx,
            rowBgLuma = a.bgLuma,
            rowWideClutter = a.wideClutter,
            maxCoaxialDxPx = a.maxCoaxialDxPx,
            isFullFrameSearch = fullFrame,
            allowSingleColorManual = allowSingle
        )
        return a
    }

    /**
     * Mean over the tail rows of (largest step between neighbouring pixels) / (contrast range)
     * across a window around the tail: near 1 for crisp edges, lower when blurred.
     */
    private fun sharpness(px: IntArray, w: Int, h: Int, seg: FloatTailDatabase.AirTailSegment, step: Int): Float {
        val half = (seg.avgWidthPx * 1.5f + 4f).toInt()
        val cx = seg.meanCenterX.toInt()
        val xa = (cx - half).coerceIn(0, w - 1)
        val xb = (cx + half).coerceIn(0, w - 1)
        var sum = 0f
        var n = 0
        for (r in seg.topRow..seg.bottomRow) {
            val y = r * step
            if (y >= h) break
            val off = y * w
            var maxStep = 0
            val lo = intArrayOf(255, 255, 255)
            val hi = intArrayOf(0, 0, 0)
            for (x in xa..xb) {
                val p = px[off + x]
                for (c in 0..2) {
                    val v = (p shr (16 - 8 * c)) and 0xFF
                    if (v < lo[c]) lo[c] = v
                    if (v > hi[c]) hi[c] = v
                    if (x < xb) {
                        val d = abs(v - ((px[off + x + 1] shr (16 - 8 * c)) and 0xFF))
                        if (d > maxStep) maxStep = d
                    }
                }
            }
            val range = max(hi[0] - lo[0], max(hi[1] - lo[1], hi[2] - lo[2]))
            if (range >= 24) {
                sum += maxStep.toFloat() / range
                n++
            }
        }
        return if (n == 0) -1f else (sum / n).coerceIn(0f, 1f)
    }

    // ── 跟踪与判定 ─────────────────────────────────────────────────────────

    /**
     * Judges one frame against the calibrated baseline (baselineTopY in DetectionResult.y units,
     * naturalVariance its calm spread, baselineExposedHeight the calm exposed height). Returns
     * smoothed positions (crop fractions), deltaFromBaseline / velocityY / accelerationY (up
     * positive, per frame), deltaX (horizontal drift from the calm centre), the window's
     * BiteFeatureVector, biteProbability 0..100 with its VoiceStage, a WatchLevel (STRIKE from 85,
     * ATTENTION from 35, UNABLE_TO_JUDGE for an invalid detection) and a FloatState.
     * sensitivityMultiplier above 1 lowers the thresholds. With self-learning the engine's
     * prototypes scale the thresholds and may suppress a learned false alarm; without it only the
     * target species' bias applies.
     */
    fun computeState(
        detected: DetectionResult,
        baselineTopY: Float,
        naturalVariance: Float,
        baselineColorRatio: Float,
        baselineExposedHeight: Float,
        nightModeEnabled: Boolean,
        sensitivityMultiplier: Float,
        antiWaveEnabled: Boolean,
        targetSpecies: FishSpeciesProfile,
        selfLearningEnabled: Boolean,
        learningEngine: BiteLearningEngine
    ): TrackingResult {
        val t0 = System.nanoTime()
        val scale = REF_EXPOSED / baselineExposedHeight.coerceIn(0.08f, 0.7f)

        if (!detected.isValid) {
            missedFrames++
            activeFrames = 0
            val y = if (smoothedY.isNaN()) baselineTopY else smoothedY
            return TrackingResult(
                smoothedY = y,
                smoothedTopY = smoothedTopY,
                smoothedX = smoothedX,
                exposedHeight = smoothedExposed,
                confidence = detected.confidence,
                deltaFromBaseline = baselineTopY - y,
                velocityY = 0f,
                deltaX = 0f,
                backgroundDelta = detected.backgroundDelta,
                state = FloatState.LOST,
                watchLevel = WatchLevel.UNABLE_TO_JUDGE,
                reason = "未检测到浮漂，暂停判断",
                costMs = detected.costMs + elapsedMs(t0),
                biteStyleLabel = "失去浮漂"
            )
        }

        observe(detected, heavySmoothing = antiWaveEnabled)
        if (baselineX.isNaN()) baselineX = smoothedX
        val delta = baselineTopY - smoothedY
        val dx = smoothedX - baselineX
        push(Frame(delta, lastVelocity, lastAccel, dx))

        val window = lastFrames(WINDOW_FRAMES)
        val feature = buildFeature(window, scale)
        val adj = learningEngine.evaluate(feature, targetSpecies, selfLearningEnabled)

        // 阈值：自然波动、灵敏度与自学习倍率 (均为归一化单位)
        val sens = sensitivityMultiplier.coerceIn(0.5f, 2f)
        val learnScale = adj.thresholdScale.coerceIn(0.5f, 1.6f)
        var thr = max(0.014f, naturalVariance.coerceIn(0.003f, 0.08f) * scale * 2.2f)
        if (antiWaveEnabled) thr *= 1f + (detected.rippleEnergy * 4f).coerceAtMost(0.5f)
        thr = thr / sens * learnScale
        val velThr = max(0.006f, thr * 0.45f)
        val accThr = max(0.007f, thr * 0.5f)

        // 水波：最近 16 帧速度反复换向视为波浪晃动
        val recent = lastFrames(16)
        var crossings = 0
        var lastSign = 0
        for (f in recent) {
            val s = if (f.velocity * scale > 0.002f) 1 else if (f.velocity * scale < -0.002f) -1 else 0
            if (s != 0) {
                if (lastSign != 0 && s != lastSign) crossings++
                lastSign = s
            }
        }
        val oscillating = crossings >= 5 && feature.sustainRatio < 0.4f
        var dn = delta * scale
        if (antiWaveEnabled && oscillating) {
            val mean = recent.map { it.delta * scale }.average().toFloat()
            val waveAmp = recent.map { abs(it.delta * scale - mean) }.average().toFloat()
            dn = if (dn < 0f) min(0f, dn + 1.5f * waveAmp) else max(0f, dn - 1.5f * waveAmp)
        }

        val dir = if (dn < 0f) -1f else 1f
        val ampRatio = abs(dn) / thr
        val vn = lastVelocity * scale
        val an = lastAccel * scale

        // 咬钩概率：幅度为主，速度、持续、连吃口与早期急加速加成
        var p = if (ampRatio >= 1f) {
            36f + 34f * ((ampRatio - 1f) / 2.5f).coerceIn(0f, 1f)
        } else {
            30f * ((ampRatio - 0.5f) / 0.5f).coerceIn(0f, 1f)
        }
        if (ampRatio >= 0.7f) {
            val peakDirVel = lastFrames(6).maxOf { it.velocity * scale * dir }
            p += 18f * ((peakDirVel - velThr) / (2f * velThr)).coerceIn(0f, 1f)
        }
        if (ampRatio >= 1f) {
            val last8 = lastFrames(8)
            p += 14f * last8.count { it.delta * scale * dir > thr } / 8f
        }
        if (ampRatio >= 0.5f) p += min(12f, 5f * (feature.nibbleCount - 1))
        // 预判：刚从平稳状态离开基线时出现同向急加速
        val before = history.getOrNull(history.size - 4)
        val calmBefore = before == null || abs(before.delta * scale) < thr * 0.5f
        val isLead = calmBefore && !oscillating && ampRatio in 0.5f..2.2f &&
            abs(an) >= accThr && abs(vn) >= velThr && an * vn > 0f && vn * dn > 0f
        if (isLead) p += 10f
        if (dir > 0f) p *= 0.9f
        if (oscillating) p *= if (antiWaveEnabled) 0.5f else 0.7f

        // 走漂
        val driftThr = 0.12f / sens * learnScale
        val drifting = abs(dx) > driftThr && ampRatio < 1f
        if (drifting) p = max(p, 40f + 30f * ((abs(dx) - driftThr) / driftThr).coerceIn(0f, 1f))
        // 夜光变色漂
        val colorShift = smoothedColor - baselineColorRatio
        val colorChanged = nightModeEnabled && abs(colorShift) > 0.22f
        if (colorChanged) p = max(p, (50f + 100f * (abs(colorShift) - 0.22f)).coerceAtMost(95f))

        val suppressed = adj.suppressAsFalseAlarm && p > 30f
        if (suppressed) p = 30f
        val prob = p.roundToInt().coerceIn(0, 100)
        val stage = VoiceStage.fromProbability(prob)
        val level = when {
            prob >= 85 -> WatchLevel.STRIKE
            prob >= 35 -> WatchLevel.ATTENTION
            else -> WatchLevel.NORMAL
        }
        val state = when {
            colorChanged -> FloatState.COLOR_CHANGED
            ampRatio >= 1f -> if (dn < 0f) FloatState.SINKING else FloatState.RISING
            drifting -> FloatState.DRIFTING
            oscillating && ampRatio >= 0.5f -> FloatState.SHAKING
            else -> FloatState.NORMAL
        }
        activeFrames = if (state != FloatState.NORMAL) activeFrames + 1 else 0
        if (state == FloatState.NORMAL && ampRatio < 0.5f) {
            // 平稳时横向基准缓慢跟随
            baselineX += (smoothedX - baselineX) * 0.02f
        }

        val baseLabel = when (state) {
            FloatState.SINKING -> when {
                ampRatio >= 4f -> "黑漂深顿"
                abs(feature.peakVelocityY) >= 2f * velThr -> "急促下顿"
                else -> "缓慢下沉"
            }
            FloatState.RISING -> "上顶送漂"
            FloatState.DRIFTING -> "横移走漂"
            FloatState.COLOR_CHANGED -> "变色报口"
            FloatState.SHAKING -> "水波晃动"
            else -> if (isLead) "急加速" else "平稳立漂"
        }
        val label = (if (feature.nibbleCount >= 2 && state != FloatState.NORMAL) "连吃${feature.nibbleCount}口·" else "") +
            baseLabel + (if (isLead) "·预判" else "")
        val parts = mutableListOf(label)
        if (state == FloatState.SINKING || state == FloatState.RISING) {
            parts += "位移${"%+.3f".format(delta)}(${"%.1f".format(ampRatio)}倍阈值)"
        }
        if (colorChanged) parts += "颜色变化${"%.2f".format(abs(colorShift))}"
        if (suppressed) parts += "疑似已学习的假口/风浪，已抑制"
        adj.patternHint?.let { parts += it }

        return TrackingResult(
            smoothedY = smoothedY,
            smoothedTopY = smoothedTopY,
            smoothedX = smoothedX,
            exposedHeight = smoothedExposed,
            confidence = detected.confidence,
            deltaFromBaseline = delta,
            velocityY = lastVelocity,
            deltaX = dx,
            backgroundDelta = detected.backgroundDelta,
            state = state,
            watchLevel = level,
            reason = parts.joinToString(" · "),
            activeFrames = activeFrames,
            costMs = detected.costMs + elapsedMs(t0),
            featureVector = feature,
            biteProbability = prob,
            voiceStage = stage,
            colorShiftFromBaseline = colorShift,
            accelerationY = lastAccel,
            nibbleCount = feature.nibbleCount,
            isLeadPredicted = isLead,
            biteStyleLabel = label
        )
    }

    /**
     * Feeds a calibration-time detection into smoothing and the history, measured against a
     * running mean of the observed position, so the watch starts without a jump and a
     * retrospective feature is available early.
     */
    fun recordPreCalibrationObservation(detected: DetectionResult) {
        if (!detected.isValid) {
            missedFrames++
            return
        }
        observe(detected, heavySmoothing = false)
        preCalBaseY = if (preCalBaseY.isNaN()) smoothedY else preCalBaseY * 0.8f + smoothedY * 0.2f
        baselineX = if (baselineX.isNaN()) smoothedX else baselineX * 0.8f + smoothedX * 0.2f
        push(Frame(preCalBaseY - smoothedY, lastVelocity, lastAccel, smoothedX - baselineX))
    }

    /**
     * Summarises the last ~4 s (isBite, the seconds before a lift) or ~3 s (a false alarm) of
     * valid frames, scaled to baselineExposedHeight. Without history: a zero vector.
     */
    fun extractRetrospectiveBiteFeature(isBite: Boolean, baselineExposedHeight: Float): BiteFeatureVector =
        buildFeature(
            lastFrames(if (isBite) HISTORY_FRAMES else WINDOW_FRAMES),
            REF_EXPOSED / baselineExposedHeight.coerceIn(0.08f, 0.7f)
        )

    /** The box moved by (dxFrac, dyFrac) of its size: positions inside the crop move the other way. */
    fun shiftTrackingWindow(dxFrac: Float, dyFrac: Float) {
        if (!smoothedY.isNaN()) smoothedY -= dyFrac
        smoothedTopY -= dyFrac
        if (!preCalBaseY.isNaN()) preCalBaseY -= dyFrac
        smoothedX -= dxFrac
        if (!baselineX.isNaN()) baselineX -= dxFrac
        // 选框移动后边缘背景必然变化，不计为场景变化
        prevBgBins = null
    }

    /** After a baseline rebase: the motion history, nibbles and velocity start over. */
    fun clearMotionCounters() {
        history.clear()
        activeFrames = 0
        lastVelocity = 0f
        lastAccel = 0f
    }

    /** Forgets everything: smoothing, baselines, history and the previous background. */
    fun reset() {
        history.clear()
        smoothedY = Float.NaN
        smoothedTopY = 0.5f
        smoothedX = 0.5f
        smoothedExposed = 0f
        smoothedColor = 0.5f
        baselineX = Float.NaN
        preCalBaseY = Float.NaN
        lastVelocity = 0f
        lastAccel = 0f
        missedFrames = 0
        activeFrames = 0
        prevBgBins = null
    }

    // ── 内部 ─────────────────────────────────────────────────────────────

    /** Exponential smoothing; velocity is the smoothed position's rise since the last valid frame. */
    private fun observe(d: DetectionResult, heavySmoothing: Boolean) {
        if (smoothedY.isNaN() || missedFrames > RESEED_AFTER_MISSES) {
            smoothedY = d.y
            smoothedTopY = d.topY
            smoothedX = d.centerX
            smoothedExposed = d.exposedHeight
            smoothedColor = d.redGreenRatio
            lastVelocity = 0f
            lastAccel = 0f
        } else {
            val alpha = if (heavySmoothing) 0.38f else 0.6f
            val prevY = smoothedY
            smoothedY += alpha * (d.y - smoothedY)
            smoothedTopY += alpha * (d.topY - smoothedTopY)
            smoothedX += alpha * (d.centerX - smoothedX)
            smoothedExposed += alpha * (d.exposedHeight - smoothedExposed)
            smoothedColor += 0.3f * (d.redGreenRatio - smoothedColor)
            val v = prevY - smoothedY
            lastAccel = v - lastVelocity
            lastVelocity = v
        }
        missedFrames = 0
    }

    private fun push(f: Frame) {
        history.addLast(f)
        while (history.size > HISTORY_FRAMES) history.removeFirst()
    }

    private fun lastFrames(n: Int): List<Frame> =
        if (history.size <= n) history.toList() else history.subList(history.size - n, history.size).toList()

    /**
     * Feature vector of a run of frames, vertical values × scale: largest sink and rise, the
     * signed peak velocity and acceleration, sustainRatio (share of frames from the onset on that
     * hold at least half the peak in the dominant direction), preBiteJitter (spread before the
     * onset), largest horizontal drift and the number of separate excursions (1..6).
     */
    private fun buildFeature(frames: List<Frame>, scale: Float): BiteFeatureVector {
        if (frames.isEmpty()) return BiteFeatureVector(0f, 0f, 0f, 0f, 0f, 0f, 0f, 1)
        var maxSink = 0f
        var maxRise = 0f
        var peakV = 0f
        var peakA = 0f
        var maxDrift = 0f
        for (f in frames) {
            val d = f.delta * scale
            if (-d > maxSink) maxSink = -d
            if (d > maxRise) maxRise = d
            if (abs(f.velocity) > abs(peakV)) peakV = f.velocity
            if (abs(f.accel) > abs(peakA)) peakA = f.accel
            if (abs(f.dx) > maxDrift) maxDrift = abs(f.dx)
        }
        val peak = max(maxSink, maxRise)
        val dir = if (maxSink >= maxRise) -1f else 1f
        val onsetThr = max(0.012f, peak * 0.35f)
        val onset = frames.indexOfFirst { abs(it.delta * scale) > onsetThr }
        val sustain = if (onset < 0) 0f else {
            frames.subList(onset, frames.size).count { it.delta * scale * dir >= peak * 0.5f }.toFloat() /
                (frames.size - onset)
        }
        val pre = when {
            onset >= 3 -> frames.subList(0, onset)
            onset < 0 -> frames
            else -> frames.subList(0, max(1, frames.size / 3))
        }
        val mean = pre.map { it.delta * scale }.average().toFloat()
        val jitter = sqrt(pre.map { (it.delta * scale - mean).let { d -> d * d } }.average().toFloat())
        var nibbles = 0
        if (peak >= 0.012f) {
            val on = max(0.012f, peak * 0.5f)
            var inExcursion = false
            for (f in frames) {
                val d = abs(f.delta * scale)
                if (!inExcursion && d > on) {
                    nibbles++
                    inExcursion = true
                } else if (inExcursion && d < on * 0.5f) {
                    inExcursion = false
                }
            }
        }
        return BiteFeatureVector(
            maxSinkAmp = maxSink,
            maxRiseAmp = maxRise,
            peakVelocityY = peakV * scale,
            sustainRatio = sustain,
            preBiteJitter = jitter,
            maxDriftX = maxDrift,
            peakAccelY = peakA * scale,
            nibbleCount = nibbles.coerceIn(1, 6)
        )
    }

    private fun luma(p: Int): Int =
        (77 * ((p shr 16) and 0xFF) + 150 * ((p shr 8) and 0xFF) + 29 * (p and 0xFF)) shr 8

    private fun clampInto(v: Float, lo: Float, hi: Float): Float = if (hi < lo) lo else v.coerceIn(lo, hi)

    private fun elapsedMs(t0: Long): Long = (System.nanoTime() - t0) / 1_000_000L
}
