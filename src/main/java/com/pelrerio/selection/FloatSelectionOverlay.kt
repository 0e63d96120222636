/*
 * Draws a full-screen canvas that lets the user pick a screen region and shows the current pick.
 * While isSelecting is true, a tap or a drag is turned into a SelectionRect whose coordinates are
 * fractions of the canvas size, and that rect is passed to onSelectionComplete. During a drag, a
 * dashed rectangle follows the finger. Whatever selection the caller passes back is then drawn as
 * a green box with corner brackets.
 */
package com.pelrerio.selection

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

/**
 * The caller owns the selection. This function only reports new rects through onSelectionComplete
 * and redraws whatever selection it is given.
 */
@Composable
fun FloatSelectionOverlay(
    selection: SelectionRect?,
    isSelecting: Boolean,
    onSelectionComplete: (SelectionRect) -> Unit,
    modifier: Modifier = Modifier
) {
    // These three values hold the drag in pixels. They are remembered so they survive
    // recomposition, and the gesture callbacks and the draw block share them. Each write forces a
    // redraw, which is how the live rectangle tracks the finger.
    var dragStart by remember { mutableStateOf(Offset.Zero) }
    var dragCurrent by remember { mutableStateOf(Offset.Zero) }
    var isDragging by remember { mutableStateOf(false) }

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .then(
                if (isSelecting) {
                    // Gesture detection is attached only while selecting. When isSelecting turns
                    // false, Modifier drops both pointerInput blocks and the canvas stops taking
                    // touches.
                    Modifier
                        .pointerInput(Unit) {
                            // A tap makes a fixed-size box centred on the touch point. For
                            // example, a tap at the horizontal middle gives tx 0.5, so the box
                            // spans 0.415 to 0.585 of the width and 0.28 of the height.
                            detectTapGestures(onTap = { tap ->
                                val tx = (tap.x / size.width).coerceIn(0.05f, 0.95f)
                                val ty = (tap.y / size.height).coerceIn(0.06f, 0.88f)
                                // Vùng kích thước cố định, tâm tại điểm chạm
                                val hw = 0.085f
                                val hh = 0.14f
                                val rect = SelectionRect(tx - hw, ty - hh, tx + hw, ty + hh).normalize()
                                if (rect.isValid()) {
                                    onSelectionComplete(rect)
                                }
                            })
                        }
                        .pointerInput(Unit) {
                            // The drag box is normalised using min and max, so dragging in any
                            // direction yields the same box.
                            detectDragGestures(
                                onDragStart = { start ->
                                    dragStart = start
                                    dragCurrent = start
                                    isDragging = true
                                },
                                onDragEnd = {
                                    isDragging = false
                                    val nx1 = (min(dragStart.x, dragCurrent.x) / size.width)
                                    val ny1 = (min(dragStart.y, dragCurrent.y) / size.height)
                                    val nx2 = (max(dragStart.x, dragCurrent.x) / size.width)
                                    val ny2 = (max(dragStart.y, dragCurrent.y) / size.height)
                                    // Bỏ qua khi vùng quét quá nhỏ
                                    val dw = (nx2 - nx1)
                                    val dh = (ny2 - ny1)
                                    if (dh < 0.045f && dw < 0.04f) return@detectDragGestures
                                    // Giữ tâm quét, nới tới kích thước tối thiểu
                                    val cx = (nx1 + nx2) * 0.5f
                                    val cy = (ny1 + ny2) * 0.5f
                                    val minHalfW = 0.065f
                                    val minHalfH = 0.07f
                                    val half_w = (dw * 0.5f).coerceAtLeast(minHalfW)
                                    val half_h = (dh * 0.5f).coerceAtLeast(minHalfH)
                                    val rect = SelectionRect(cx - half_w, cy - half_h, cx + half_w, cy + half_h).normalize()
                                    if (rect.isValid()) {
                                        // The skip check above fires only when the box is both
                                        // short and narrow, so a long thin drag still counts. Its
                                        // short side is then widened around the centre. For
                                        // example, a drag 0.10 wide and 0.02 tall gives half_w
                                        // 0.065 and half_h 0.07, so the final box is 0.13 by 0.14.
                                        onSelectionComplete(rect)
                                    }
                                },
                                onDragCancel = { isDragging = false },
                                onDrag = { change, _ ->
                                    change.consume()
                                    dragCurrent = change.position
                                }
                            )
                        }
                } else Modifier
            )
    ) {
        // The live box is drawn in raw pixel coordinates, straight from the stored offsets. The
        // translucent fill is drawn first and the dashed 2dp outline is drawn over it.
        if (isDragging) {
            val left = min(dragStart.x, dragCurrent.x)
            val top = min(dragStart.y, dragCurrent.y)
            val right = max(dragStart.x, dragCurrent.x)
            val bottom = max(dragStart.y, dragCurrent.y)
            drawRect(
                color = Color.White.copy(alpha = 0.2f),
                topLeft = Offset(left, top),
                size = androidx.compose.ui.geometry.Size(right - left, bottom - top)
            )
            drawRect(
                color = Color.White,
                topLeft = Offset(left, top),
                size = androidx.compose.ui.geometry.Size(right - left, bottom - top),
                style = androidx.compose.ui.graphics.drawscope.Stroke(
                    width = 2.dp.toPx(),
                    pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(
                        floatArrayOf(10f, 10f), 0f
                    )
                )
            )
        }

        // The stored selection is in fractions, so each edge is scaled by the current canvas size.
        // This keeps the box at the same relative position if the canvas size changes.
        if (selection != null) {
            val sx = selection.left * size.width
            val sy = selection.top * size.height
            val w = selection.width * size.width
            val h = selection.height * size.height
            val ex = sx + w
            val ey = sy + h

            drawRect(
                color = Color(0x1800E676),
                topLeft = Offset(sx, sy),
                size = androidx.compose.ui.geometry.Size(w, h)
            )
            drawRect(
                color = Color(0x9900E676),
                topLeft = Offset(sx, sy),
                size = androidx.compose.ui.geometry.Size(w, h),
                style = Stroke(width = 1.5.dp.toPx())
            )
            // Bracket arms are 24% of the shorter side. For example, a 200 by 100 pixel box gets
            // 24 pixel arms, so the arms never cross on a narrow box.
            val cornerLen = (min(w, h) * 0.24f)
            val cornerStroke = 3.dp.toPx()
            val cornerColor = 0xFF00E676

            // dx and dy give the direction, plus or minus one, in which each arm extends from its
            // corner point.
            fun drawCornerBracket(x: Float, y: Float, dx: Float, dy: Float) {
                drawLine(Color(cornerColor), Offset(x, y), Offset(x + dx * cornerLen, y), cornerStroke)
                drawLine(Color(cornerColor), Offset(x, y), Offset(x, y + dy * cornerLen), cornerStroke)
            }
            // Each corner's signs point its arms inward along both edges. For example, the
            // top-right corner uses -1 and 1, so its arms run left and down.
            drawCornerBracket(sx, sy, 1f, 1f)
            drawCornerBracket(ex, sy, -1f, 1f)
            drawCornerBracket(sx, ey, 1f, -1f)
            drawCornerBracket(ex, ey, -1f, -1f)
        }
    }
}
