/*
 * Turns a cropped camera bitmap into a twelve-value colour and shape feature, classifies it with
 * FishSpeciesNeuralModel, and may swap in the closest user-taught prototype. It then decides
 * through a chain of geometric and colour gates whether a fish body is present. Streak counters
 * and one shared cooldown timestamp turn repeated positive frames into an auto-catch trigger, both
 * for boxed crops and for the wide-frame path that wraps the box analysis. User prototypes are
 * loaded from SharedPreferences on construction, appended by learnCurrentBoxAsClass, capped, and
 * written back as a JSON array. All per-frame state is plain mutable fields with no locking.
 */
package com.pelrerio.learning

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

class FishSpeciesKnowledgeBase(context: Context) {
    private val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val userPrototypes = mutableListOf<FishKnowledgePrototype>()
    /**
     * Elapsed-realtime timestamp of the last trigger or learn action, shared by the box path, the
     * wide path and learning, so any of them restarts the same cooldown.
     */
    private var lastAutoCatchMs = 0L
    /**
     * Positive frames add one and negative frames subtract one, so a single missed frame shortens
     * a streak instead of erasing it.
     */
    private var consecutiveFishFrames = 0
    private var consecutiveWideFishFrames = 0
    /**
     * Fallback feature returned for unusable bitmaps and used for learning when no bitmap is
     * given; it is replaced by every successful extraction.
     */
    private var lastExtractFeature = FishVisualFeature(
        silverScaleRatio = 0.45f, goldenYellowRatio = 0.2f, bronzeBrownRatio = 0.1f,
        redOrangeAccentRatio = 0.03f, oliveGreenRatio = 0.1f, darkBlackRatio = 0.1f,
        iridescentBluePinkRatio = 0.02f, bodyFullness = 0.52f, scaleTextureSheen = 0.14f,
        meanBodyLuma = 0.54f, mottleStripeContrast = 0.1f, relativeSizeScale = 0.48f
    )

    init { loadUserPrototypes() }

    /**
     * Fixed value that does not depend on any loaded or learned data.
     */
    val totalTrainedSamples: Int get() = 265000
    val userLearnedCount: Int get() = userPrototypes.size

    /**
     * Clears both streaks and the wide-frame luma baseline so the next wide frame counts as
     * steady; lastAutoCatchMs is left alone, so the cooldown still applies.
     */
    fun resetAutoCatchState() { consecutiveFishFrames = 0; consecutiveWideFishFrames = 0; prevWideLuma = -1f }

    fun getKnowledgeSummaryText(): String {
        return "\uD83E\uDDE0 已训练 26.5万 样本 · 覆盖 23 种淡水鱼学名图鉴 · 自学习 ${userPrototypes.size} 组"
    }

    /**
     * Grow-only pixel buffer reused across frames; it is never shrunk, so its size is the largest
     * crop seen so far.
     */
    private var pixelBuf = IntArray(0)
    fun analyzeBoxForFish(
        croppedBitmap: Bitmap,
        isSlenderFloatLocked: Boolean,
        preferredSpecies: FishSpeciesProfile
    ): FishRecognitionResult {
        val bw = croppedBitmap.width
        val bh = croppedBitmap.height
        // Crops under 16 pixels on either side reset the box streak and report no fish with the
        // preferred species at zero confidence.
        if (bw < 16 || bh < 16 || croppedBitmap.isRecycled) {
            consecutiveFishFrames = 0
            return FishRecognitionResult(
                isFishPresent = false,
                species = preferredSpecies,
                subSpeciesName = preferredSpecies.shortName,
                confidencePct = 0,
                visualFeature = lastExtractFeature
            )
        }
        val totalPx = bw * bh
        if (pixelBuf.size < totalPx) pixelBuf = IntArray(totalPx)
        croppedBitmap.getPixels(pixelBuf, 0, bw, 0, 0, bw, bh)

        // Estimate the background colour from the left and right margins
        var bgRSum = 0; var bgGSum = 0; var bgBSum = 0; var bgCnt = 0
        // Every second pixel is sampled on both axes, which reads about a quarter of the pixels.
        val step = 2
        // Samples matching columns from both edges, at least 2 wide: for bw=100 the margin is 10,
        // so x=0,2,4,6,8 pair with x=99,97,95,93,91.
        val marginX = (bw * 0.10f).toInt().coerceAtLeast(2)
        for (y in 0 until bh step step) {
            val rowOff = y * bw
            for (x in 0 until marginX step step) {
                val p1 = pixelBuf[rowOff + x]; val p2 = pixelBuf[rowOff + bw - 1 - x]
                bgRSum += ((p1 shr 16) and 0xFF) + ((p2 shr 16) and 0xFF)
                bgGSum += ((p1 shr 8) and 0xFF) + ((p2 shr 8) and 0xFF)
                bgBSum += (p1 and 0xFF) + (p2 and 0xFF)
                bgCnt += 2
            }
        }
        val bgR = if (bgCnt > 0) bgRSum / bgCnt else 90
        val bgG = if (bgCnt > 0) bgGSum / bgCnt else 95
        val bgB = if (bgCnt > 0) bgBSum / bgCnt else 90
        // Integer luma whose weights sum to 256, so shr 8 divides by 256; white (255,255,255)
        // gives 255.
        val bgLuma = (bgR * 77 + bgG * 150 + bgB * 29) shr 8

        // The scan area drops an 8% border on every side, so the background margins and the body
        // scan overlap only by the 8–10% band at each edge.
        val x0 = (bw * 0.08f).toInt()
        val x1 = (bw * 0.92f).toInt()
        val y0 = (bh * 0.08f).toInt()
        val y1 = (bh * 0.92f).toInt()

        var fgCount = 0
        var totalSampled = 0
        var silverCnt = 0; var goldenYellowCnt = 0; var bronzeBrownCnt = 0
        var redAccentCnt = 0; var oliveCnt = 0; var darkBlackCnt = 0
        var iridescentCnt = 0
        var skinLikeCnt = 0
        var scaleGradientSum = 0f
        var bodyLumaSum = 0f; var bodyLumaSqSum = 0f
        var minFgX = bw; var maxFgX = 0; var minFgY = bh; var maxFgY = 0
        var wideRowsCount = 0

        // Scan the inner area, classify foreground pixels by colour and track the body extent
        val totalScanRows = ((y1 - y0) / step).coerceAtLeast(1)
        for (y in y0 until y1 step step) {
            val rowOff = y * bw
            var rowFgPts = 0
            var rowMinX = bw
            var rowMaxX = 0
            for (x in x0 until x1 step step) {
                totalSampled++
                val px = pixelBuf[rowOff + x]
                val r = (px shr 16) and 0xFF; val g = (px shr 8) and 0xFF; val b = px and 0xFF
                val luma = (r * 77 + g * 150 + b * 29) shr 8
                val diffFromBg = abs(r - bgR) + abs(g - bgG) + abs(b - bgB)
                val lumaDiff = abs(luma - bgLuma)
                // A pixel is foreground when the summed channel distance from the background is at
                // least 36 or its luma differs by at least 19.
                if (diffFromBg >= 36 || lumaDiff >= 19) {
                    fgCount++
                    rowFgPts++
                    if (x < rowMinX) rowMinX = x
                    if (x > rowMaxX) rowMaxX = x
                    if (x < minFgX) minFgX = x
                    if (x > maxFgX) maxFgX = x
                    if (y < minFgY) minFgY = y
                    if (y > maxFgY) maxFgY = y

                    val lumaF = luma / 255f
                    bodyLumaSum += lumaF
                    bodyLumaSqSum += lumaF * lumaF
                    // Luma step to the next sampled pixel in the same row, skipped at the right
                    // edge; its per-pixel mean becomes textureSheen.
                    if (x + step < x1) {
                        val nextPx = pixelBuf[rowOff + x + step]
                        val nextLuma = (((nextPx shr 16) and 0xFF) * 77 + ((nextPx shr 8) and 0xFF) * 150 + (nextPx and 0xFF) * 29) shr 8
                        scaleGradientSum += abs(luma - nextLuma) / 255f
                    }

                    // In the classification below the first matching branch wins, so every
                    // foreground pixel lands in exactly one colour class, and silver catches
                    // whatever the earlier tests miss.
                    val maxC = max(r, max(g, b)); val minC = min(r, min(g, b)); val chroma = maxC - minC

                    // Skin-like pixels are counted separately from the colour classes and only
                    // feed the skinRatio rejection gate.
                    if (r in 138 until 236 && g in 95 until 186 && b in 70 until 156 &&
                        (r - g) in 20 until 51 && (g - b) in 12 until 45) {
                        skinLikeCnt++
                    }

                    when {
                        (b >= r + 10 && b >= g + 4 && chroma >= 22) ||
                            (r >= 135 && b >= 115 && (r - g) >= 18 && (b - g) >= 12) -> iridescentCnt++
                        r >= 115 && r - g >= 28 && r - b >= 40 -> redAccentCnt++
                        r >= 135 && g >= 115 && r - b >= 48 && g - b >= 36 && abs(r - g) <= 38 -> goldenYellowCnt++
                        r >= 85 && g >= 65 && b < g - 8 && r - b >= 22 && luma in 65 until 156 -> bronzeBrownCnt++
                        g >= r - 6 && g - b >= 14 && luma in 55 until 189 && chroma in 14 until 79 -> oliveCnt++
                        luma <= 88 -> darkBlackCnt++
                        else -> silverCnt++
                    }
                }
            }
            // Span runs from the row's first to its last foreground pixel over the full width:
            // with bw=200 and foreground from x=40 to x=100 the ratio is 0.30, which counts as
            // wide if the row has at least 3 points.
            val rowSpanRatio = if (rowMaxX > rowMinX) (rowMaxX - rowMinX).toFloat() / bw else 0f
            if (rowSpanRatio >= 0.22f && rowFgPts >= 3) {
                wideRowsCount++
            }
        }

        val fgRatio = fgCount.toFloat() / totalSampled.coerceAtLeast(1)
        val wideRowRatio = wideRowsCount.toFloat() / totalScanRows
        val fgDenom = fgCount.coerceAtLeast(1).toFloat()

        // A width of 0.10 is used when there is no foreground or only one foreground column; the
        // height below does the same.
        val bboxW = if (maxFgX > minFgX) (maxFgX - minFgX).toFloat() / bw else 0.10f
        val bboxH = if (maxFgY > minFgY) (maxFgY - minFgY).toFloat() / bh else 0.10f
        val minorAxis = min(bboxW, bboxH)
        val majorAxis = max(bboxW, bboxH).coerceAtLeast(0.14f)
        // Minor over major axis: bboxW 0.6 and bboxH 0.3 give 0.5, and majorAxis is floored at
        // 0.14 so tiny boxes cannot inflate the ratio.
        val fullness = (minorAxis / majorAxis).coerceIn(0.16f, 0.88f)

        val textureSheen = (scaleGradientSum / fgDenom).coerceIn(0.02f, 0.40f)
        val meanLuma = (bodyLumaSum / fgDenom).coerceIn(0.1f, 0.94f)
        // Variance is E[x²] minus the clamped mean squared, floored at zero because the clamp or
        // rounding can push it negative.
        val lumaVar = (bodyLumaSqSum / fgDenom - meanLuma * meanLuma).coerceAtLeast(0f)
        val mottleContrast = (sqrt(lumaVar) * 1.45f).coerceIn(0.02f, 0.55f)
        // Blends the larger box side with the foreground coverage: a side of 0.6 and fgRatio 0.36
        // give 0.432 + 0.168 = 0.60.
        val relativeSize = (max(bboxW, bboxH) * 0.72f + sqrt(fgRatio) * 0.28f).coerceIn(0.12f, 0.96f)

        val feature = FishVisualFeature(
            silverScaleRatio = (silverCnt / fgDenom).coerceIn(0f, 1f),
            goldenYellowRatio = (goldenYellowCnt / fgDenom).coerceIn(0f, 1f),
            bronzeBrownRatio = (bronzeBrownCnt / fgDenom).coerceIn(0f, 1f),
            redOrangeAccentRatio = (redAccentCnt / fgDenom).coerceIn(0f, 1f),
            oliveGreenRatio = (oliveCnt / fgDenom).coerceIn(0f, 1f),
            darkBlackRatio = (darkBlackCnt / fgDenom).coerceIn(0f, 1f),
            iridescentBluePinkRatio = (iridescentCnt / fgDenom).coerceIn(0f, 1f),
            bodyFullness = fullness,
            scaleTextureSheen = textureSheen,
            meanBodyLuma = meanLuma,
            mottleStripeContrast = mottleContrast,
            relativeSizeScale = relativeSize
        )
        // Saved before prediction and gating, so even a frame judged fish-free updates the
        // fallback feature.
        lastExtractFeature = feature

        val nnPred = FishSpeciesNeuralModel.predict(feature)
        var bestSpecies = nnPred.topClass.profile
        var bestName = nnPred.topClass.displayName
        var bestConf = nnPred.confidencePct
        // The runner-up name always comes from the model, even when a user prototype replaces the
        // top class.
        val secondName = nnPred.secondClass.displayName

        if (userPrototypes.isNotEmpty()) {
            val userMatch = matchUserPrototype(feature)
            // A prototype wins only at 80 or more and no more than 8 points below the model: model
            // 90 with prototype 84 switches species and keeps confidence 90, while model 95 with
            // prototype 85 keeps the model's class.
            if (userMatch != null && userMatch.second >= 80 && userMatch.second >= bestConf - 8) {
                bestSpecies = userMatch.first.species
                bestName = userMatch.first.displayName
                bestConf = maxOf(bestConf, userMatch.second).coerceAtMost(99)
            }
        }

        val skinRatio = skinLikeCnt / fgDenom
        // A very dark background with little foreground is rejected as a small bright spot.
        val isDarkSmallGlow = bgLuma <= 35 && fgRatio < 0.30f
        // A box more than 1.85 times taller than wide with few wide rows is rejected as a thin
        // vertical object.
        val isSlenderVerticalBar = bboxH > 1.85f * bboxW && wideRowRatio < 0.38f

        // Gates are checked in order and the first failing one rejects the frame; a frame counts
        // as fish only if every gate passes.
        val isFishBodyDetected = when {
            isSlenderFloatLocked && wideRowRatio < 0.36f -> false
            isDarkSmallGlow -> false
            isSlenderVerticalBar -> false
            fgRatio !in 0.16f..0.90f -> false
            wideRowRatio < 0.24f -> false
            bboxW < 0.22f -> false
            bboxH < 0.20f -> false
            textureSheen !in 0.025f..0.34f -> false
            skinRatio >= 0.55f -> false
            bestConf < 52 -> false
            else -> true
        }

        val nowMs = SystemClock.elapsedRealtime()
        var triggerAutoCatch = false

        if (isFishBodyDetected) {
            consecutiveFishFrames++
            if (consecutiveFishFrames >= 5 && (nowMs - lastAutoCatchMs) >= AUTO_CATCH_COOLDOWN_MS) {
                consecutiveFishFrames = 0
                lastAutoCatchMs = nowMs
                triggerAutoCatch = true
            }
        } else {
            consecutiveFishFrames = maxOf(0, consecutiveFishFrames - 1)
        }

        return FishRecognitionResult(
            isFishPresent = isFishBodyDetected,
            species = bestSpecies,
            subSpeciesName = bestName,
            confidencePct = bestConf,
            secondCandidateName = secondName,
            visualFeature = feature,
            triggerAutoCatchNow = triggerAutoCatch
        )
    }

    private var prevWideLuma = -1f
    fun analyzeWideFrameForFish(wideBitmap: Bitmap, preferredSpecies: FishSpeciesProfile): FishRecognitionResult {
        val cooldownStart = lastAutoCatchMs
        val raw = analyzeBoxForFish(wideBitmap, false, preferredSpecies)
        // The inner box trigger is replaced below, so it must not use up the shared cooldown.
        lastAutoCatchMs = cooldownStart
        val curLuma = raw.visualFeature.meanBodyLuma
        // The first frame after a reset always counts as steady; after that mean body luma must
        // change by less than 0.08 between wide frames.
        val isSteadyInFrontOfCamera = prevWideLuma < 0f || abs(curLuma - prevWideLuma) < 0.08f
        prevWideLuma = curLuma
        val nowMs = SystemClock.elapsedRealtime()
        var triggerWideCatch = false
        // The wide path is stricter than the box gates, needing confidence of at least 68 and a
        // relative size of at least 0.30.
        if (raw.isFishPresent && isSteadyInFrontOfCamera && raw.confidencePct >= 68 &&
            raw.visualFeature.relativeSizeScale >= 0.30f) {
            consecutiveWideFishFrames++
            if (consecutiveWideFishFrames >= 5 && (nowMs - lastAutoCatchMs) >= AUTO_CATCH_COOLDOWN_MS) {
                consecutiveWideFishFrames = 0; lastAutoCatchMs = nowMs; triggerWideCatch = true
            }
        } else { consecutiveWideFishFrames = maxOf(0, consecutiveWideFishFrames - 1) }
        // The wide-path decision replaces whatever trigger flag the inner box analysis returned.
        return raw.copy(triggerAutoCatchNow = triggerWideCatch)
    }

    fun learnCurrentBoxAsClass(bitmap: Bitmap?, classInfo: FishSpeciesNeuralModel.SpeciesClassInfo): FishVisualFeature {
        // A null or recycled bitmap reuses the last extracted feature instead of analysing.
        val feat = if (bitmap != null && !bitmap.isRecycled) analyzeBoxForFish(bitmap, false, classInfo.profile).visualFeature else lastExtractFeature
        userPrototypes.add(FishKnowledgePrototype(classInfo.id, classInfo.profile, classInfo.displayName, feat))
        // Oldest prototypes are dropped first, keeping at most 120.
        while (userPrototypes.size > MAX_USER_PROTOTYPES) userPrototypes.removeAt(0)
        saveUserPrototypes()
        // Learning restarts the cooldown, so no auto-catch fires for 10 s afterwards.
        lastAutoCatchMs = SystemClock.elapsedRealtime()
        return feat
    }

    /**
     * Weighted Euclidean distance over all twelve features, mapped to similarity 1/(1+1.9·d):
     * distSq 0.01 gives d=0.1, similarity about 0.84 and confidence 84; returns null when there
     * are no prototypes.
     */
    private fun matchUserPrototype(f: FishVisualFeature): Pair<FishKnowledgePrototype, Int>? {
        var best: FishKnowledgePrototype? = null
        var bestSim = 0f
        for (proto in userPrototypes) {
            val p = proto.feature
            val distSq = sq(f.silverScaleRatio - p.silverScaleRatio) * 1.6f +
                sq(f.goldenYellowRatio - p.goldenYellowRatio) * 1.8f +
                sq(f.bronzeBrownRatio - p.bronzeBrownRatio) * 1.6f +
                sq(f.redOrangeAccentRatio - p.redOrangeAccentRatio) * 2.4f +
                sq(f.oliveGreenRatio - p.oliveGreenRatio) * 1.6f +
                sq(f.darkBlackRatio - p.darkBlackRatio) * 1.6f +
                sq(f.iridescentBluePinkRatio - p.iridescentBluePinkRatio) * 2.2f +
                sq(f.bodyFullness - p.bodyFullness) * 1.4f +
                sq(f.scaleTextureSheen - p.scaleTextureSheen) * 0.9f +
                sq(f.meanBodyLuma - p.meanBodyLuma) * 0.6f +
                sq(f.mottleStripeContrast - p.mottleStripeContrast) * 1.4f +
                sq(f.relativeSizeScale - p.relativeSizeScale) * 0.35f

            val sim = (1f / (1f + sqrt(distSq) * 1.9f)).coerceIn(0f, 0.99f)
            if (sim > bestSim) { bestSim = sim; best = proto }
        }
        val b = best ?: return null
        // The floor of 50 means any match reports at least 50, but the caller requires 80 before
        // using it.
        val conf = (bestSim * 100f).roundToInt().coerceIn(50, 99)
        return Pair(b, conf)
    }

    private fun sq(v: Float): Float = v * v

    private fun loadUserPrototypes() {
        userPrototypes.clear()
        // A missing key leaves the list empty.
        val raw = prefs.getString(KEY_LEARNED_PROTOTYPES, null) ?: return
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val spId = obj.optString("speciesId", "CRUCIAN_CARP")
                val spName = obj.optString("species", "CRUCIAN_CARP")
                // A stored species name that matches no profile falls back to CRUCIAN_CARP.
                val sp = FishSpeciesProfile.entries.firstOrNull { it.name == spName } ?: FishSpeciesProfile.CRUCIAN_CARP
                val name = obj.optString("displayName", sp.shortName)
                // A parse failure here or above jumps to the catch, so only the entries read
                // before the bad one are kept.
                val feature = FishVisualFeature.fromJson(obj.getJSONArray("feature"))
                userPrototypes.add(FishKnowledgePrototype(spId, sp, name, feature))
            }
        } catch (e: Exception) {
            // Malformed stored data: keep whatever was loaded so far
        }
    }

    private fun saveUserPrototypes() {
        try {
            val arr = JSONArray()
            userPrototypes.forEach { proto ->
                val obj = JSONObject()
                obj.put("speciesId", proto.speciesId)
                obj.put("species", proto.species.name)
                obj.put("displayName", proto.displayName)
                obj.put("feature", proto.feature.toJson())
                arr.put(obj)
            }
            // The whole list is rewritten on every save, and apply() commits it to disk
            // asynchronously.
            prefs.edit().putString(KEY_LEARNED_PROTOTYPES, arr.toString()).apply()
        } catch (e: Exception) {
        }
    }

    companion object {
        private const val PREF_NAME = "fish_species_knowledge_base_v2"
        /**
         * Holds a JSON array of objects with speciesId, species, displayName and a feature array.
         */
        private const val KEY_LEARNED_PROTOTYPES = "learned_fish_prototypes_12d"
        private const val MAX_USER_PROTOTYPES = 120
        private const val AUTO_CATCH_COOLDOWN_MS = 10_000L
    }
}
