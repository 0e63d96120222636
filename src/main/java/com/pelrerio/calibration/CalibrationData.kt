/*
 * Holds the baseline saved when calibration finishes: the selection box, the float's normalized
 * center Y, its natural wobble, color ratio and exposed height.
 */
package com.pelrerio.calibration

import com.pelrerio.selection.SelectionRect

data class CalibrationData(
    val baselineRect: SelectionRect,
    /** Float 浮漂中心 Y（选框内 0..1）。 */
    val baselineTopY: Float,
    /** 水波基线方差（Float 坐标）。 */
    val naturalVariance: Float,
    /** 校准时浮漂局部采样中的颜色占比。 */
    val baselineColorRatio: Float = 0.5f,
    /** 浮漂出水高度估计（选框归一化 0~1）。 */
    val baselineExposedHeight: Float = 0.25f,
    val timestamp: Long
)
