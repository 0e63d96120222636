/*
 * Draws the bottom control sheet for the float-watching screen and turns every tap or drag into a
 * callback, so the caller owns all the real state. From top to bottom it shows an optional
 * companion quote, a row with the catch counter and quick actions, an optional
 * retrospective-training block, the zoom slider with quick zoom stops, the exposure slider and
 * four mode-dependent action buttons. The two private helpers, SliderRow and ActionButton, give
 * those rows a shared layout and color scheme. The only state kept here is whether the voice-style
 * menu is open; everything else is read from parameters on each recomposition.
 */
package com.pelrerio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrerio.camera.DeviceZoomProfile
import com.pelrerio.selection.AppMode
import com.pelrerio.settings.CatchCounterStats
import com.pelrerio.settings.VoiceStylePack

/**
 * Each slider and label is controlled by its parameters: onZoomChange and onExposureChange only
 * report the new value, so the thumb stays where it is unless the caller passes a new zoomRatio or
 * exposureLevel back in. The required callbacks cover the core watch flow. Every other feature has
 * a no-op or empty default, so a caller can leave it out. The catch counter, voice menu and
 * training block keep working with these defaults, but their taps do nothing.
 */
@Composable
fun ControlPanel(
    mode: AppMode,
    isMuted: Boolean,
    zoomRatio: Float,
    zoomProfile: DeviceZoomProfile = DeviceZoomProfile(),
    exposureLevel: Float,
    catchStats: CatchCounterStats = CatchCounterStats(),
    voiceStyle: VoiceStylePack = VoiceStylePack.SWEET_SISTER,
    companionQuoteNotice: String? = null,
    onAddCatch: () -> Unit = {},
    onDecrementCatch: () -> Unit = {},
    onSelectVoiceStyle: (VoiceStylePack) -> Unit = {},
    onTriggerCompanion: () -> Unit = {},
    onOpenFishKnowledge: () -> Unit = {},
    videoTrainingEnabled: Boolean = false,
    trainingInfoSummary: String? = null,
    targetSpeciesName: String = "综合",
    videoTrainNotice: String? = null,
    onTrainRetrospectiveBite: () -> Unit = {},
    onTrainRetrospectiveFalse: () -> Unit = {},
    onSelectFloat: () -> Unit,
    onCalibrate: () -> Unit,
    onStartPause: () -> Unit,
    onToggleMute: () -> Unit,
    onZoomChange: (Float) -> Unit,
    onExposureChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The background and border are applied before navigationBarsPadding, so the translucent sheet
    // (alpha 0.88) extends under the system navigation bar. The content is then inset by that bar
    // plus 14/10 dp. Only the top corners are rounded because the sheet sits on the bottom edge.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Color(0xFF14181D).copy(alpha = 0.88f),
                RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
            )
            .border(
                1.dp,
                Color.White.copy(alpha = 0.12f),
                RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
            )
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 陪伴台词提示
        if (!companionQuoteNotice.isNullOrBlank()) {
            // Shown only when the notice has non-whitespace text. The bottom padding comes before
            // the background, so the 5 dp gap lies outside the dark box instead of inside it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 5.dp)
                    .background(Color(0xFF263238), RoundedCornerShape(8.dp))
                    .border(1.dp, Color(0xFFFFD54F).copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The quote is prefixed with the current voice pack's short name. maxLines = 2
                // cuts off longer quotes instead of growing the panel.
                Text(
                    text = "💬 ${voiceStyle.shortName}：$companionQuoteNotice",
                    color = Color(0xFFFFE082),
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                )
            }
        }

        // 今日钓获计数 + 语音风格切换 + 陪伴 + 识鱼 + 快速记录
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 5.dp)
                .background(Color(0xFF1C242B), RoundedCornerShape(10.dp))
                .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
                .padding(horizontal = 8.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This inner row is the only weighted child, so it takes all width left over after the
            // four fixed-size chips. A long count label therefore shrinks this row rather than
            // pushing the buttons off screen.
            Row(
                modifier = Modifier.weight(1.15f),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A streak appears only from 2 upward. For example, streakCount 3 gives " 🔥3连竿",
                // while 0 or 1 adds nothing to the label.
                val streakLabel = if (catchStats.streakCount >= 2) " 🔥${catchStats.streakCount}连竿" else ""
                Text(
                    text = "🐟 今日:${catchStats.totalCount}尾$streakLabel",
                    modifier = Modifier.weight(1f, fill = false),
                    color = Color(0xFF80CBC4),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                // The -1 chip is hidden at zero, so the UI never offers a decrement below 0.
                // onDecrementCatch itself is called without any count check.
                if (catchStats.totalCount > 0) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(5.dp))
                            .background(Color(0xFF37474F))
                            .clickable(onClick = onDecrementCatch)
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(text = "-1", color = Color(0xFFCFD8DC), fontSize = 10.sp)
                    }
                }
            }

            // The state lives only in this composition through remember, so it survives
            // recomposition. It resets to closed if the panel leaves the composition or the
            // activity is recreated.
            var isVoiceMenuExpanded by remember { mutableStateOf(false) }
            // The wrapping Box gives the DropdownMenu an anchor, so the menu opens at the voice
            // chip rather than at the panel's corner.
            Box {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(7.dp))
                        .background(Color(0xFF37474F))
                        .clickable { isVoiceMenuExpanded = true }
                        .padding(horizontal = 7.dp, vertical = 5.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "${voiceStyle.shortName} ▴",
                        color = Color(0xFFFFD54F),
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
                // The menu has a fixed width of 220 dp so that short style names do not produce a
                // narrow popup.
                DropdownMenu(
                    expanded = isVoiceMenuExpanded,
                    onDismissRequest = { isVoiceMenuExpanded = false },
                    modifier = Modifier.background(Color(0xFF1E252B)).width(220.dp),
                ) {
                    // All packs are listed in their declaration order, and the one equal to
                    // voiceStyle is highlighted. Picking an item closes the menu first and then
                    // calls onSelectVoiceStyle. The chip label and highlight change only once the
                    // caller passes the new voiceStyle back in.
                    VoiceStylePack.entries.forEach { pack ->
                        val isCurrent = pack == voiceStyle
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = pack.shortName,
                                    color = if (isCurrent) Color(0xFFFFD54F) else Color.White,
                                    fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                                )
                            },
                            onClick = { isVoiceMenuExpanded = false; onSelectVoiceStyle(pack) },
                        )
                    }
                }
            }

            // Forwards the tap straight to onTriggerCompanion. Any quote the caller produces comes
            // back through companionQuoteNotice and shows in the box at the top.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(7.dp))
                    .background(Color(0xFF00695C))
                    .clickable(onClick = onTriggerCompanion)
                    .padding(horizontal = 6.dp, vertical = 5.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "🎙️陪伴",
                    color = Color.White,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }

            // Opens fish identification purely through the callback; nothing in this panel
            // changes.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(7.dp))
                    .background(Color(0xFF1565C0))
                    .clickable(onClick = onOpenFishKnowledge)
                    .padding(horizontal = 6.dp, vertical = 5.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "📸识鱼",
                    color = Color.White,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }

            // The add-catch chip is the only one with a bright border, which makes it the most
            // visible action in the row. It passes the tap to onAddCatch without changing any
            // count locally.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF2E7D32))
                    .border(1.dp, Color(0xFF69F0AE).copy(alpha = 0.6f), RoundedCornerShape(8.dp))
                    .clickable(onClick = onAddCatch)
                    .padding(horizontal = 7.dp, vertical = 5.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "🐟+1",
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                )
            }
        }

        // 视频训练：回顾标注刚才的中鱼/假口
        if (videoTrainingEnabled) {
            // The whole training block exists only while videoTrainingEnabled is true. Inside it,
            // the summary and notice lines each disappear when their string is null or blank,
            // leaving just the button row.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF1E2930), RoundedCornerShape(10.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                if (!trainingInfoSummary.isNullOrBlank()) {
                    Text(
                        text = trainingInfoSummary,
                        color = Color(0xFF80CBC4),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                }
                if (!videoTrainNotice.isNullOrBlank()) {
                    Text(
                        text = videoTrainNotice,
                        color = Color(0xFF69F0AE),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "🎓训练:",
                        color = Color(0xFFFFD54F),
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Weights of 1.1 and 0.9 split the width left after the "训练" label roughly
                    // 55/45. This gives the bite button, which carries the species name, a little
                    // more room.
                    Box(
                        modifier = Modifier
                            .weight(1.1f)
                            .clip(RoundedCornerShape(7.dp))
                            .background(Color(0xFF2E7D32))
                            .clickable(onClick = onTrainRetrospectiveBite)
                            .padding(horizontal = 6.dp, vertical = 5.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // targetSpeciesName defaults to "综合" and is inserted as given. maxLines =
                        // 1 cuts off long species names.
                        Text(
                            text = "🎯 刚中${targetSpeciesName}(学前4秒)",
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                    }
                    Box(
                        modifier = Modifier
                            .weight(0.9f)
                            .clip(RoundedCornerShape(7.dp))
                            .background(Color(0xFFC62828))
                            .clickable(onClick = onTrainRetrospectiveFalse)
                            .padding(horizontal = 6.dp, vertical = 5.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "🌊 刚是假口/风浪",
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                    }
                }
            }
            // The spacer sits inside the if block, so the 4 dp gap appears only when the training
            // block is shown.
            Spacer(modifier = Modifier.height(4.dp))
        }

        // 变焦滑条（滑条位置与真实变焦倍率互相换算）
        val isOpticalZoom = zoomProfile.isOpticalAt(zoomRatio)
        // The slider works in a normalized 0..1 position. zoomRatioToSlider maps the real ratio
        // onto the slider, and sliderToZoomRatio in onValueChange maps a drag back. The caller
        // therefore always receives a real zoom ratio, never a slider position.
        val sliderPos = zoomProfile.zoomRatioToSlider(zoomRatio)
        // For example, a ratio of 2.345 in the digital range gives "变焦 2.3x·数". String.format uses
        // the device's default locale, which decides the decimal separator.
        val zoomLabel = "变焦 ${"%.1f".format(zoomRatio)}x·" + if (isOpticalZoom) "光" else "数"
        // No valueRange is passed, so SliderRow's default of 0f..1f matches the normalized
        // position from zoomRatioToSlider.
        SliderRow(
            label = zoomLabel,
            value = sliderPos,
            // 光学段标签绿色，数码段琥珀色
            labelColor = if (isOpticalZoom) Color(0xFF69F0AE) else Color(0xFFFFD54F),
            labelWidth = 84.dp,
            onValueChange = { normalized ->
                onZoomChange(zoomProfile.sliderToZoomRatio(normalized))
            },
        )

        // 快速变焦档位：点击直接切到该档；当前档高亮，光学档另色
        if (zoomProfile.quickStops.size > 1) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 84.dp, bottom = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A stop counts as selected when the current ratio is within max(0.15, 6% of the
                // stop). For 1x the tolerance is 0.15, and for 5x it is 0.3, so a ratio of 4.75
                // still highlights 5x. Stops that are close together can both be highlighted at
                // once.
                zoomProfile.quickStops.forEach { stop ->
                    // 当前 ratio 离该档足够近（绝对值或相对 6%）即视为选中
                    val selected = kotlin.math.abs(zoomRatio - stop) <= maxOf(0.15f, stop * 0.06f)
                    val optical = zoomProfile.isOpticalAt(stop)
                    // Selected optical stops get a green fill and selected digital stops an amber
                    // fill. All unselected stops share one dark fill.
                    val bg = when {
                        selected && optical -> Color(0xFF1B5E20)
                        selected -> Color(0xFF45340E)
                        else -> Color(0xFF232930)
                    }
                    // Unselected optical stops still get a green border, so the optical steps
                    // stand out even when not chosen.
                    val border = when {
                        selected && optical -> Color(0xFF00E676)
                        selected -> Color(0xFFFFD54F)
                        optical -> Color(0xFF2E7D32)
                        else -> Color(0xFF37474F)
                    }
                    // Ratios within 0.05 above a whole number print as integers. For example, 3.0
                    // gives "3x", 3.02 is truncated by toInt to "3x", 0.6 gives "0.6x" and 2.5
                    // gives "2.5x". A value just below a whole number, such as 2.98, gives "3.0x".
                    val label = if (stop % 1f < 0.05f) "${stop.toInt()}x" else "${"%.1f".format(stop)}x"
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(bg)
                            .border(1.dp, border, RoundedCornerShape(6.dp))
                            .clickable { onZoomChange(stop) }
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The 光 suffix is added only to optical stops above 1.05. The 1x base
                        // stop, even when optical, shows just its number.
                        Text(
                            text = if (optical && stop > 1.05f) "${label}光" else label,
                            color = if (selected) Color.White else if (optical) Color(0xFF81C784) else Color(0xFFB0BEC5),
                            fontSize = 10.sp,
                            fontWeight = if (selected || optical) FontWeight.Bold else FontWeight.Medium,
                        )
                    }
                }
            }
        }

        // 曝光补偿滑条（-1~1 显示为 ±2.0）
        val exposureLabel = "曝光 " + ("%+.1f".format(exposureLevel * 2f))
        // exposureLevel is used in its raw -1..1 range, and onExposureChange receives that same
        // raw value. Only the label is doubled: 0.35 shows as "曝光 +0.7" and -1 shows as "曝光 -2.0".
        SliderRow(
            label = exposureLabel,
            value = exposureLevel,
            labelWidth = 84.dp,
            valueRange = -1f..1f,
            onValueChange = onExposureChange,
        )

        Spacer(modifier = Modifier.height(6.dp))

        // 操作按钮行
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // In SELECTING the button reads as automatic float search, and in IDLE as manual
            // selection. Every other mode falls into the else branch and offers to reselect. The
            // button is always enabled and always calls onSelectFloat, so the caller decides what
            // each mode does.
            val selectButtonLabel = when (mode) {
                AppMode.SELECTING -> "🔍 自动寻漂"
                AppMode.IDLE -> "✋ 手选浮漂"
                else -> "🔄 重选浮漂"
            }
            ActionButton(
                text = selectButtonLabel,
                enabled = true,
                isActive = mode == AppMode.SELECTING,
                onClick = onSelectFloat,
                modifier = Modifier.weight(1f),
            )

            // Recalibration is allowed once a float has been chosen: in SELECTED, CALIBRATING,
            // CALIBRATED, WATCHING and PAUSED. It is disabled in IDLE, SELECTING and any other
            // mode.
            ActionButton(
                text = "🎯 重校准",
                enabled = mode == AppMode.SELECTED || mode == AppMode.CALIBRATING ||
                    mode == AppMode.CALIBRATED || mode == AppMode.WATCHING || mode == AppMode.PAUSED,
                isActive = mode == AppMode.CALIBRATING,
                onClick = onCalibrate,
                modifier = Modifier.weight(1f),
            )

            // Start and pause share onStartPause, and only the label changes with mode. The button
            // is enabled only in CALIBRATED, WATCHING or PAUSED, so watching cannot start before
            // calibration.
            val watchLabel = if (mode == AppMode.WATCHING) "⏸ 暂停" else "▶ 开始看漂"
            ActionButton(
                text = watchLabel,
                enabled = mode == AppMode.CALIBRATED || mode == AppMode.WATCHING || mode == AppMode.PAUSED,
                isActive = mode == AppMode.WATCHING,
                onClick = onStartPause,
                modifier = Modifier.weight(1f),
            )

            // The button is treated as active while sound is on, using teal instead of the default
            // green. Muting switches it to the neutral inactive color.
            ActionButton(
                text = if (isMuted) "🔇 已静音" else "🔊 声音",
                enabled = true,
                isActive = !isMuted,
                activeColor = Color(0xFF00897B),
                onClick = onToggleMute,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Gives every slider a fixed-width label so the tracks line up. The 84 dp width used by
 * ControlPanel also matches the quick-stop row's 84 dp start padding, which places the zoom chips
 * under the slider track. A labelColor of Color.Unspecified falls back to light grey.
 */
@Composable
private fun SliderRow(
    label: String,
    value: Float,
    labelColor: Color = Color.Unspecified,
    labelWidth: Dp,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    onValueChange: (Float) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = labelColor.takeIf { it != Color.Unspecified } ?: Color(0xFFB0B0B0),
            fontSize = 12.sp,
            modifier = Modifier.width(labelWidth),
        )
        // The slider is fully controlled: it draws the value it is given and only reports drags
        // through onValueChange.
        Slider(
            value = value,
            onValueChange = onValueChange,
            valueRange = valueRange,
            modifier = Modifier.weight(1f),
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = Color(0xFF2471C8),
                inactiveTrackColor = Color(0xFF3D3D3D),
            ),
        )
    }
}

/**
 * A fixed-height button whose look depends on enabled and isActive. Disabled takes precedence, so
 * a button that is both active and disabled is drawn dark grey with grey text. Passing enabled =
 * false to clickable also makes taps do nothing.
 */
@Composable
private fun ActionButton(
    text: String,
    enabled: Boolean,
    isActive: Boolean,
    activeColor: Color = Color.Unspecified,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val bgColor = when {
        !enabled -> Color(0xFF303030)
        // An active button uses activeColor when one is given, otherwise the default green
        // (0xFF4CAF50).
        isActive -> activeColor.takeIf { it != Color.Unspecified } ?: Color(0xFF4CAF50)
        else -> Color(0xFF3D3D3D)
    }
    val textColor = if (enabled) Color.White else Color(0xFF777777)

    // The 46 dp height keeps all buttons in a row the same size whatever their label. Active
    // buttons get a slightly higher shadow (3 dp instead of 1 dp), which lifts them visually.
    Surface(
        modifier = modifier
            .height(46.dp)
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = bgColor,
        shadowElevation = if (isActive) 3.dp else 1.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = text,
                color = textColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
