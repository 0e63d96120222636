/*
 * Shows the magnifier panel. The crop is enhanced off the main thread and drawn stretched over the
 * rounded canvas, and a tap calls onClick. A tan strip is painted along the bottom 24 dp when the
 * circle given by cy and cr reaches into that strip.
 */
package com.pelrerio.magnifier

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.pelrerio.tracker.WatchLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun MagnifierView(
    croppedBitmap: Bitmap,
    cx: Float?, 
    cy: Float?, 
    cr: Float?, 
    countdown: String, 
    floatMarkCenterY: Float?, 
    watchLevel: WatchLevel, 
    alarmCount: Int, 
    touchSensitivity: Float, 
    floatSensitivity: Float,
    isNightMode: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // 美化处理放到后台线程，避免阻塞界面
    val displayBitmap by produceState<Bitmap?>(initialValue = null, croppedBitmap) {
        // produceState restarts whenever croppedBitmap changes. Until the first result arrives the
        // value is null and only the translucent background shows. Because enhance is
        // synchronized, concurrent calls wait for each other.
        value = withContext(Dispatchers.Default) { FloatBeautyEnhancer.enhance(croppedBitmap) }
    }

    Canvas(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
            .pointerInput(Unit) {
                detectTapGestures(onTap = { onClick() })
            }
    ) {
        // While enhancement is pending, nothing is drawn over the background.
        val bitmap = displayBitmap ?: return@Canvas
        // 使用 FilterQuality.High 让放大的画面边缘更清晰
        drawImage(
            image = bitmap.asImageBitmap(),
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(bitmap.width, bitmap.height),
            dstSize = IntSize(size.width.toInt(), size.height.toInt()),
            filterQuality = FilterQuality.High
        )
        
        val floorH = 24.dp.toPx()
        // cy and cr are compared directly with the canvas height in pixels. The strip appears only
        // when both are non-null and the circle's bottom edge (cy + cr) lies inside the bottom 24
        // dp.
        if (cy != null && cr != null && cy + cr > size.height - floorH) {
            drawRect(color = Color(0xFFD4A373), topLeft = Offset(0f, size.height - floorH), size = Size(size.width, floorH))
        }
    }
}
