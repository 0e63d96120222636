/*
 * Maps a box on the preview to pixels of the analysis frame. The PreviewView fills the view and
 * centre-crops the frame, so the view shows the middle of the upright frame scaled by the larger
 * of the two view/frame ratios. uprightToRaw then undoes the sensor rotation, because the buffer
 * CameraX hands over is the upright image turned back by rotationDegrees.
 */
package com.pelrerio.camera

import android.graphics.Rect
import com.pelrerio.selection.SelectionRect
import kotlin.math.roundToInt

object CoordinateTransformer {

    /** Normalized view box → pixel rect in the upright frame, clamped inside the frame. */
    fun viewSelectionToFrameRect(
        sel: SelectionRect,
        viewW: Int,
        viewH: Int,
        frameW: Int,
        frameH: Int
    ): Rect {
        val scale = maxOf(viewW.toFloat() / frameW, viewH.toFloat() / frameH)
        // Part of the scaled frame that falls outside the view on each side.
        val offX = (frameW * scale - viewW) / 2f
        val offY = (frameH * scale - viewH) / 2f
        fun fx(nx: Float) = ((nx * viewW + offX) / scale).roundToInt().coerceIn(0, frameW)
        fun fy(ny: Float) = ((ny * viewH + offY) / scale).roundToInt().coerceIn(0, frameH)
        return Rect(fx(sel.left), fy(sel.top), fx(sel.right), fy(sel.bottom))
    }

    /** Pixel rect in the upright frame → the same pixels in the raw buffer turned by rotation. */
    fun uprightToRaw(rect: Rect, rotation: Int, rawW: Int, rawH: Int): Rect {
        val raw = when (rotation) {
            90 -> Rect(rect.top, rawH - rect.right, rect.bottom, rawH - rect.left)
            180 -> Rect(rawW - rect.right, rawH - rect.bottom, rawW - rect.left, rawH - rect.top)
            270 -> Rect(rawW - rect.bottom, rect.left, rawW - rect.top, rect.right)
            else -> Rect(rect)
        }
        return Rect(
            raw.left.coerceIn(0, rawW),
            raw.top.coerceIn(0, rawH),
            raw.right.coerceIn(0, rawW),
            raw.bottom.coerceIn(0, rawH)
        )
    }
}
