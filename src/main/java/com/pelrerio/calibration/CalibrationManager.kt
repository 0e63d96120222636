/*
 * Turns a stream of per-frame float detections into a calibrated baseline and publishes progress
 * through a StateFlow. Call startCalibration first, because addSample accepts frames only while
 * the state is Calibrating. Each valid frame goes into a sliding window of six samples kept in
 * three parallel lists. Once the window's spread is small enough, or the frame limit is reached,
 * finishCalibration summarizes it with medians. After that, updateDynamicBaseline can adjust the
 * Calibrated result.
 */
package com.pelrerio.calibration

import com.pelrerio.selection.SelectionRect
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

class CalibrationManager {

    companion object {
        /** 自动收敛保留窗口（连续帧）。 */
        const val STABLE_WINDOW = 6
        /**
         * Total frames, valid or not, after which calibration ends whatever the spread.
         */
        const val MAX_WAIT_FRAMES = 16
        /** 标准差阈值。 */
        const val STRICT_STABLE_STD = 0.030f
        /**
         * This looser spread is accepted only after at least STABLE_WINDOW + 3 frames.
         */
        const val RELAXED_STABLE_STD = 0.062f
    }

    private val _state = MutableStateFlow<CalibrationState>(CalibrationState.NotCalibrated)
    val state: StateFlow<CalibrationState> = _state.asStateFlow()

    /** 最近 STABLE_WINDOW 帧内的有效样本。 */
    private val validSamples = mutableListOf<Float>()
    /**
     * Index-aligned with validSamples; all three lists are appended to and trimmed together.
     */
    private val validColorRatios = mutableListOf<Float>()
    private val validExposedHeights = mutableListOf<Float>()
    private var baselineRect: SelectionRect? = null
    /**
     * Counts invalid frames in a row and resets to zero on each valid one.
     */
    private var consecutiveMissingFrames = 0
    private var totalFrames = 0

    fun startCalibration(currentRect: SelectionRect) {
        validSamples.clear()
        validColorRatios.clear()
        validExposedHeights.clear()
        totalFrames = 0
        consecutiveMissingFrames = 0
        baselineRect = currentRect
        // Progress starts at zero, and from this point addSample begins accepting frames.
        _state.value = CalibrationState.Calibrating(0f)
    }

    /** 校准中拖拽选框后，样本 Y 整体移动，避免残留旧坐标混算。 */
    fun onBoxShiftedDuringCalibration(newRect: SelectionRect, normShiftY: Float) {
        baselineRect = newRect
        for (i in validSamples.indices) {
            // Subtracting the normalized shift re-expresses old samples relative to the new box,
            // so 0.50 after a 0.10 shift becomes 0.40; clamping keeps each sample within
            // 0.05..0.95.
            validSamples[i] = (validSamples[i] - normShiftY).coerceIn(0.05f, 0.95f)
        }
    }

    /**
     * 喂入一帧检测结果。
     * @return true 表示校准已结束。
     */
    fun addSample(
        floatTopY: Float,
        colorRatio: Float = 0.5f,
        exposedHeight: Float = 0.25f,
        isValid: Boolean = true
    ): Boolean {
        // Frames that arrive outside Calibrating are ignored and report not finished.
        if (_state.value !is CalibrationState.Calibrating) return false
        totalFrames++

        if (isValid) {
            consecutiveMissingFrames = 0

            validSamples.add(floatTopY)
            validColorRatios.add(colorRatio)
            validExposedHeights.add(exposedHeight.coerceIn(0.06f, 0.75f))
            // Dropping the oldest entry keeps at most STABLE_WINDOW samples in each list.
            if (validSamples.size > STABLE_WINDOW) {
                validSamples.removeAt(0)
                validColorRatios.removeAt(0)
                validExposedHeights.removeAt(0)
            }
        } else {
            consecutiveMissingFrames++
            if (consecutiveMissingFrames >= 35) {
                _state.value = CalibrationState.Failed("浮漂已离开摄像头视野，正在重新寻漂…")
                return true
            }
        }

        if (validSamples.size < STABLE_WINDOW) {
            // Progress is capped at 0.88 while the window fills; three of six samples gives 3/6 *
            // 0.88 = 0.44.
            val progress = (validSamples.size.toFloat() / STABLE_WINDOW * 0.88f).coerceIn(0f, 0.88f)
            _state.value = CalibrationState.Calibrating(progress)
            // Even with a partial window, reaching the frame limit forces finishCalibration, which
            // fails if it has fewer than three samples.
            if (totalFrames >= MAX_WAIT_FRAMES) {
                finishCalibration()
                return true
            }
            return false
        }

        val mean = validSamples.average().toFloat()
        // Population standard deviation of the window's Y values around their mean.
        val std = sqrt(validSamples.map { (it - mean) * (it - mean) }.average()).toFloat()

        // Finish at once on a tight spread, on a looser spread from frame nine, or unconditionally
        // at frame sixteen; for example, a std of 0.05 at frame 7 keeps waiting.
        val canFinish =
            std <= STRICT_STABLE_STD ||
                (totalFrames >= STABLE_WINDOW + 3 && std <= RELAXED_STABLE_STD) ||
                totalFrames >= MAX_WAIT_FRAMES
        if (!canFinish) {
            // A value of 0.92 signals a full window that is still waiting for the spread to
            // settle.
            _state.value = CalibrationState.Calibrating(0.92f)
            return false
        }

        finishCalibration()
        return true
    }

    private fun finishCalibration() {
        val rect = baselineRect ?: run {
            _state.value = CalibrationState.Failed("未选择浮漂")
            return
        }
        if (validSamples.size < 3) {
            _state.value = CalibrationState.Failed("未看清浮漂特征，请框选浮漂后重试或调整变焦")
            return
        }
        // Medians keep a single outlier frame from moving the baseline.
        val centerY = medianOf(validSamples, 0.5f)
        val centerColor = medianOf(validColorRatios, 0.5f)
        val centerExposed = medianOf(validExposedHeights, 0.25f).coerceIn(0.08f, 0.70f)
        // Natural variance is the smaller of two values: the median absolute deviation scaled by
        // 1.4826 to match a normal standard deviation, and the RMS deviation from the median. The
        // result is floored at 0.005 and capped at 0.055 when it is stored.
        val baselineVar = if (validSamples.size > 1) {
            val deviations = validSamples.map { (it - centerY).let { d -> d * d } }
            val sorted = validSamples.map { abs(it - centerY) }.sorted()
            // For six samples this takes sorted[3], the upper value of the middle pair.
            val mad = sorted[sorted.size / 2] * 1.4826f
            val rms = sqrt(deviations.average()).toFloat()
            min(mad, rms).coerceAtLeast(0.005f)
        } else 0.008f

        _state.value = CalibrationState.Calibrated(
            CalibrationData(
                baselineRect = rect,
                baselineTopY = centerY,
                naturalVariance = baselineVar.coerceIn(0.005f, 0.055f),
                baselineColorRatio = centerColor,
                baselineExposedHeight = centerExposed,
                timestamp = System.currentTimeMillis()
            )
        )
    }

    /**
     * Even-length lists average the two middle values, so [0.2, 0.4, 0.6, 0.8] gives 0.5; an empty
     * list returns the fallback.
     */
    private fun medianOf(values: List<Float>, fallback: Float): Float {
        if (values.isEmpty()) return fallback
        val sorted = values.sorted()
        val mid = sorted.size / 2
        return if (sorted.size % 2 == 0) {
            (sorted[mid - 1] + sorted[mid]) * 0.5f
        } else sorted[mid]
    }

    /**
     * 用新的选框、浮漂中心与颜色比例更新已校准的基线。
     */
    fun updateDynamicBaseline(newRect: SelectionRect, newBaselineTopY: Float, newColorRatio: Float? = null): CalibrationState.Calibrated? {
        // Returns null and changes nothing unless calibration has already finished successfully.
        val current = _state.value as? CalibrationState.Calibrated ?: return null
        val data = current.data
        val nextData = data.copy(
            baselineRect = newRect,
            baselineTopY = newBaselineTopY.coerceIn(0.18f, 0.82f),
            baselineColorRatio = newColorRatio ?: data.baselineColorRatio
        )
        val nextState = CalibrationState.Calibrated(nextData)
        _state.value = nextState
        return nextState
    }

    /**
     * Returns to NotCalibrated; addSample then ignores frames until startCalibration runs again.
     */
    fun reset() {
        validSamples.clear()
        validColorRatios.clear()
        totalFrames = 0
        baselineRect = null
        _state.value = CalibrationState.NotCalibrated
    }
}
