/*
 * A box on the preview in fractions of the view size (0..1 on both axes).
 */
package com.pelrerio.selection

data class SelectionRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
    val centerX: Float get() = (left + right) * 0.5f
    val centerY: Float get() = (top + bottom) * 0.5f

    /** Orders each pair of edges and clamps them into the view. */
    fun normalize(): SelectionRect = SelectionRect(
        left = minOf(left, right).coerceIn(0f, 1f),
        top = minOf(top, bottom).coerceIn(0f, 1f),
        right = maxOf(left, right).coerceIn(0f, 1f),
        bottom = maxOf(top, bottom).coerceIn(0f, 1f)
    )

    /** False for an empty, inverted or sliver box, or one outside the view. */
    fun isValid(): Boolean =
        left >= 0f && top >= 0f && right <= 1f && bottom <= 1f &&
            width >= MIN_SIDE && height >= MIN_SIDE

    companion object {
        private const val MIN_SIDE = 0.02f
    }
}
