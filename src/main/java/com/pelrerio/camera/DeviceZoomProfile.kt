/*
 * Holds the zoom limits and stops built by DeviceZoomDetector. It maps a 0..1 slider to zoom
 * ratios on a logarithmic scale between minZoomRatio and maxUsableZoomRatio, so equal slider steps
 * multiply zoom by equal factors. The two mapping methods invert each other within that range.
 */
package com.pelrerio.camera

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max

/**
 * 设备支持的变焦档位与滑块映射。
 */
data class DeviceZoomProfile(
    /** 硬件最小倍率，可 <1x */
    val hwMinZoomRatio: Float = 1f,
    /** 硬件最大倍率 */
    val hwMaxZoomRatio: Float = 4f,
    /** 实际使用的最小倍率（不低于 0.5x） */
    val minZoomRatio: Float = 1f,
    /** 光学档位中的最大倍率 */
    val maxOpticalZoomRatio: Float = 1f,
    /** 滑块与快捷档可用的最大倍率 */
    val maxUsableZoomRatio: Float = 4f,
    /** 光学档位倍率，升序去重 */
    val opticalStops: List<Float> = listOf(1f),
    /** 快捷档位，升序，最多 5 个 */
    val quickStops: List<Float> = listOf(1f, 2f, 3f, 4f),
) {
    /** UI 滑块 0..1 → 对数插值 CameraX zoomRatio */
    fun sliderToZoomRatio(sliderPos: Float): Float {
        val p = sliderPos.coerceIn(0f, 1f)
        val minR = minZoomRatio.coerceAtLeast(0.5f)
        val maxR = maxUsableZoomRatio.coerceAtLeast(minR)
        // A span under 0.05 pins the slider to the minimum. This also keeps the inverse mapping
        // from dividing by a near-zero log span.
        if (maxR - minR < 0.05f) return minR
        val logMin = ln(minR.toDouble())
        val logMax = ln(maxR.toDouble())
        // On a 1..4 range, p = 0.5 gives exp(ln 4 / 2) = 2x.
        return exp(logMin + p * (logMax - logMin)).toFloat().coerceIn(minR, maxR)
    }

    /** 把 CameraX zoomRatio 映射回滑块 0..1；超出实用段时钳到边界 */
    fun zoomRatioToSlider(ratio: Float): Float {
        val minR = minZoomRatio.coerceAtLeast(0.5f)
        val maxR = maxUsableZoomRatio.coerceAtLeast(minR)
        if (maxR - minR < 0.05f) return 0f
        val clamped = ratio.coerceIn(minR, maxR)
        val logMin = ln(minR.toDouble())
        val logMax = ln(maxR.toDouble())
        // Ratio 2 on a 1..4 range gives ln 2 / ln 4 = 0.5; ratios outside the range map to 0 or 1.
        return ((ln(clamped.toDouble()) - logMin) / (logMax - logMin)).toFloat().coerceIn(0f, 1f)
    }

    /** 是否靠近某个光学档位（容差 5%，至少 0.08） */
    fun isOpticalAt(ratio: Float): Boolean = opticalStops.any { kotlin.math.abs(ratio - it) <= max(0.08f, 0.05f * it) }
}
