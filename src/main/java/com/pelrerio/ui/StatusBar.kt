/*
 * Draws a one-row top bar with a log pill button, a central status panel and a settings pill
 * button, each passing taps to the caller's callbacks. The panel's background, border, text color
 * and title size are all derived from the app mode and, while watching, the watch level. The
 * caller only supplies state and text. A private pill composable gives both side buttons one
 * shared look.
 */
package com.pelrerio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrerio.selection.AppMode
import com.pelrerio.tracker.WatchLevel

@Composable
fun StatusBar(
    mode: AppMode,
    statusText: String,
    subStatusText: String? = null,
    watchLevel: WatchLevel? = null,
    colorAlertEnabled: Boolean = true,
    eventCount: Int = 0,
    onOpenSettings: () -> Unit = {},
    onOpenLogs: () -> Unit = {},
    onStatusClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // While watching with color alerts on, each known watch level gets its own background, and any
    // other level, including null, uses the default. With alerts off, or in any mode other than
    // watching and calibrating, a dark translucent background is used.
    val backgroundColor = when (mode) {
        AppMode.WATCHING -> if (colorAlertEnabled) {
            when (watchLevel) {
                WatchLevel.STRIKE -> Color(0xFFD50000).copy(alpha = 0.94f)
                WatchLevel.ATTENTION -> Color(0xFFFF8F00).copy(alpha = 0.92f)
                WatchLevel.UNABLE_TO_JUDGE -> Color(0xFF455A64).copy(alpha = 0.88f)
                else -> Color(0xFF1B5E20).copy(alpha = 0.86f)
            }
        } else {
            Color(0xFF1A1F24).copy(alpha = 0.85f)
        }
        AppMode.CALIBRATING -> Color(0xFFFFB300).copy(alpha = 0.92f)
        else -> Color(0xFF1A1F24).copy(alpha = 0.78f)
    }

    // The border follows the watch level even when color alerts are off, so strike and attention
    // still show through the outline alone.
    val borderColor = when (mode) {
        AppMode.WATCHING -> when (watchLevel) {
            WatchLevel.STRIKE -> Color(0xFFFF8A80)
            WatchLevel.ATTENTION -> Color(0xFFFFE082)
            else -> Color(0xFF69F0AE).copy(alpha = 0.45f)
        }
        AppMode.CALIBRATING -> Color(0xFFFFE57F)
        else -> Color.White.copy(alpha = 0.18f)
    }

    // Only calibrating switches to dark text; every other mode uses white.
    val textColor = when (mode) {
        AppMode.CALIBRATING -> Color(0xFF1A1A1A)
        else -> Color.White
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The count is appended only when positive, so zero or negative counts show the bare
        // label.
        TopPillButton(
            text = if (eventCount > 0) "📋 记录($eventCount)" else "📋 记录",
            onClick = onOpenLogs
        )

        // Weight 1 gives the panel all the width left after the two buttons. Clipping comes before
        // background and click so both stay inside the rounded shape, and padding comes last so
        // the whole padded area responds to taps.
        Column(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(18.dp))
                .background(backgroundColor)
                .border(1.dp, borderColor, RoundedCornerShape(18.dp))
                .clickable(onClick = onStatusClick)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // A strike while watching enlarges the title from 15 to 18 sp, and maxLines 1 keeps
            // long text from growing the bar.
            Text(
                text = statusText,
                color = textColor,
                fontSize = if (mode == AppMode.WATCHING && watchLevel == WatchLevel.STRIKE) 18.sp else 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            // Null, empty or whitespace-only sub text is skipped, so the panel shows a single
            // line.
            if (!subStatusText.isNullOrBlank()) {
                Text(
                    text = subStatusText,
                    color = textColor.copy(alpha = 0.92f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1
                )
            }
        }

        TopPillButton(
            text = "⚙️ 设置",
            onClick = onOpenSettings
        )
    }
}

/**
 * Renders a rounded translucent pill whose whole padded area, not just the text, responds to taps.
 */
@Composable
private fun TopPillButton(
    text: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF1A1F24).copy(alpha = 0.78f))
            .border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
