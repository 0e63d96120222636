/*
 * Holds private building blocks for a control panel: helpers that read and write a caller-owned
 * Boolean menu flag, zoom callbacks, and two styled composables, a labelled slider row and a
 * compact button. Zoom always reaches the caller's handler as a ratio, either mapped by
 * DeviceZoomProfile from a slider position or passed through unchanged from a preset stop. None of
 * these functions keeps state of its own.
 */
package com.pelrerio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.pelrerio.camera.DeviceZoomProfile

private fun voiceMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing the value makes Compose recompose any composable that read it through voiceMenuExpanded.
 */
private fun setVoiceMenuExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// The slider reports a position; the profile maps it to the camera's zoom ratio.
private fun onZoomSliderChange(onZoomChange: (Float) -> Unit, zoomProfile: DeviceZoomProfile, value: Float) {
    onZoomChange(zoomProfile.sliderToZoomRatio(value))
}

/**
 * A preset stop is already a zoom ratio, so it skips the profile mapping that slider positions go
 * through.
 */
private fun onZoomStopSelected(onZoomChange: (Float) -> Unit, ratio: Float) {
    onZoomChange(ratio)
}

/**
 * The label has a fixed width so that sliders in stacked rows start at the same x position.
 */
@Composable
private fun SliderRow(
    label: String,
    value: Float,
    labelColor: Color = Color(0xFFCFD8DC),
    labelWidth: Dp = 64.dp,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    onValueChange: (Float) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(30.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = label,
            modifier = Modifier.width(labelWidth),
            color = labelColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        // The weight gives the slider all row width left after the label.
        Slider(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            valueRange = valueRange,
            colors = SliderDefaults.colors(
                thumbColor = Color(0xFF00E676),
                activeTrackColor = Color(0xFF00C853),
                inactiveTrackColor = Color(0xFF37474F),
            ),
        )
    }
}

/**
 * isActive only picks the enabled container color; when enabled is false, the disabled colors
 * apply whatever isActive is.
 */
@Composable
private fun ActionButton(
    text: String,
    enabled: Boolean,
    isActive: Boolean = false,
    activeColor: Color = Color(0xFF2E7D32),
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ButtonDefaults.buttonColors(
        containerColor = if (isActive) activeColor else Color(0xFF2C343C),
        contentColor = Color.White,
        disabledContainerColor = Color(0xFF1C2026),
        disabledContentColor = Color(0xFF607D8B),
    )

    Button(
        onClick = onClick,
        modifier = modifier.height(38.dp),
        enabled = enabled,
        shape = RoundedCornerShape(9.dp),
        colors = colors,
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
    ) {
        Text(text = text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
