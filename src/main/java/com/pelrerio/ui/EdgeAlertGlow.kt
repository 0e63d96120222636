/*
 * Draws a pulsing colored glow along all four edges of its canvas to signal an alert stage. The
 * stage picks the color and the pulse speed. An infinite transition animates the alpha, and the
 * Canvas reads it on each frame to tint gradient bands that fade inward from the edges.
 */
package com.pelrerio.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.pelrerio.tracker.VoiceStage

@Composable
fun EdgeAlertGlow(
    stage: VoiceStage,
    modifier: Modifier = Modifier
) {
    // Only STRIKE_NOW counts as a strike; every other stage, NONE included, gets the yellow color
    // and the slower pulse.
    val isStrike = stage == VoiceStage.STRIKE_NOW
    // Alert: yellow; Strike: red
    val glowColor = if (isStrike) Color(0xFFFF1744) else Color(0xFFFFD600)

    val infinite = rememberInfiniteTransition(label = "edgeGlow")
    // Alpha swings from 0.45 to 1 and back in Reverse mode, so the glow never fully disappears;
    // one sweep takes 280 ms on strike and 700 ms otherwise.
    val pulseAlpha by infinite.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = if (isStrike) 280 else 700
            ),
            repeatMode = RepeatMode.Reverse
        ),
        label = "edgePulse"
    )

    Canvas(modifier = modifier) {
        // Band thickness is 10% of the shorter side, so a 1080×2400 canvas gets 108 px on every
        // edge.
        val sw = size.minDimension * 0.10f
        val c = glowColor.copy(alpha = pulseAlpha)
        // Each gradient runs from the pulsing color at the edge to this fully transparent copy
        // further inward.
        val cClear = glowColor.copy(alpha = 0f)

        // Top edge
        drawRect(
            brush = Brush.verticalGradient(listOf(c, cClear), startY = 0f, endY = sw),
            topLeft = Offset.Zero,
            size = Size(size.width, sw)
        )
        // Bottom edge
        drawRect(
            brush = Brush.verticalGradient(listOf(cClear, c), startY = size.height - sw, endY = size.height),
            topLeft = Offset(0f, size.height - sw),
            size = Size(size.width, sw)
        )
        // Left edge
        drawRect(
            brush = Brush.horizontalGradient(listOf(c, cClear), startX = 0f, endX = sw),
            topLeft = Offset.Zero,
            size = Size(sw, size.height)
        )
        // Right edge
        drawRect(
            brush = Brush.horizontalGradient(listOf(cClear, c), startX = size.width - sw, endX = size.width),
            topLeft = Offset(size.width - sw, 0f),
            size = Size(sw, size.height)
        )
    }
}
