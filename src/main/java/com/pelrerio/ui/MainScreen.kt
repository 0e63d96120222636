/*
 * The app's one screen. The camera preview fills it, with the float selection overlay, the edge
 * alert glow and the magnifier over it; the status bar sits on top and the control panel at the
 * bottom. Three full-screen panels open over it: the event log (feedback per event, clear), the
 * settings (a draft copy of every UserSettings field, saved as a whole) and the fish knowledge
 * panel (re-analyse, teach the current crop as one of the model's classes). All state comes in as
 * parameters and every user action leaves through a callback; the only state kept here is which
 * panel is open and the drafts those panels edit.
 */
package com.pelrerio.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelrerio.R
import com.pelrerio.calibration.CalibrationState
import com.pelrerio.camera.CameraManager
import com.pelrerio.camera.DeviceZoomProfile
import com.pelrerio.learning.FishRecognitionResult
import com.pelrerio.learning.FishSpeciesNeuralModel
import com.pelrerio.learning.FishSpeciesProfile
import com.pelrerio.learning.LearningSummary
import com.pelrerio.log.BiteEventRecord
import com.pelrerio.log.EventFeedback
import com.pelrerio.magnifier.MagnifierView
import com.pelrerio.selection.AppMode
import com.pelrerio.selection.FloatSelectionOverlay
import com.pelrerio.selection.SelectionRect
import com.pelrerio.settings.CatchCounterStats
import com.pelrerio.settings.SensitivityPreset
import com.pelrerio.settings.UserSettings
import com.pelrerio.settings.VoiceStylePack
import com.pelrerio.tracker.DetectionResult
import com.pelrerio.tracker.TrackingResult
import com.pelrerio.tracker.VoiceStage
import com.pelrerio.tracker.WatchLevel

/**
 * Draw order in the root Box sets the stacking: preview, edge glow, top column, bottom column,
 * then the open panel over everything. openPanel is the only screen-level state; the status bar,
 * magnifier and control panel set it, while each panel's close action and the back gesture clear
 * it. Closing a panel removes it from composition, so what it remembers is discarded: the settings
 * draft, each log row's species menu flag and the "also count one" checkbox. The next open
 * rebuilds them from the values passed in. Status texts are recomputed on every recomposition from
 * mode, calibration, detection and tracking.
 */
private val PanelBg = Color(0xFF14181D).copy(alpha = 0.92f)
private val CardBg = Color(0xFF1C242B)
private val ChipBg = Color(0xFF37474F)
private val AccentGreen = Color(0xFF2E7D32)
private val AccentRed = Color(0xFFC62828)
private val AccentYellow = Color(0xFFFFD54F)

/** The panels that open over the screen; null while none is open. */
private enum class Panel { LOG, SETTINGS, FISH }

/**
 * Parameters are exactly what MainActivityContent passes: state first, then one callback per user
 * action, then the camera values the control panel shows.
 */
@Composable
fun MainScreen(
    cameraManager: CameraManager,
    appMode: AppMode,
    selection: SelectionRect?,
    autoSelectMessage: String?,
    calibrationState: CalibrationState,
    croppedBitmap: Bitmap?,
    isMuted: Boolean,
    latestDetection: DetectionResult?,
    trackingResult: TrackingResult?,
    userSettings: UserSettings,
    eventLogs: List<BiteEventRecord>,
    learningSummary: LearningSummary,
    recentPromptEvent: BiteEventRecord?,
    videoTrainNotice: String?,
    catchStats: CatchCounterStats,
    companionQuoteNotice: String?,
    latestFishRecognition: FishRecognitionResult?,
    fishKnowledgeSummary: String,
    fishUserLearnedCount: Int,
    onLearnFishCrop: (FishSpeciesNeuralModel.SpeciesClassInfo, Boolean) -> Unit,
    onManualCatch: () -> Unit,
    onUndoLastCatch: () -> Unit,
    onSelectVoicePack: (VoiceStylePack) -> Unit,
    onCompanionTap: () -> Unit,
    onCompanionDismiss: () -> Unit,
    onReanalyzeFish: () -> Unit,
    onResetSelection: () -> Unit,
    onManualFloatSelected: (SelectionRect) -> Unit,
    onStartCalibration: () -> Unit,
    onToggleWatching: () -> Unit,
    onToggleMute: () -> Unit,
    onSaveSettings: (UserSettings) -> Unit,
    onPreviewVoicePack: (VoiceStage, VoiceStylePack) -> Unit,
    onPreviewCompanionQuote: (VoiceStylePack) -> Unit,
    onFeedback: (Long, EventFeedback, FishSpeciesProfile?) -> Unit,
    onLearnLastVideoBite: () -> Unit,
    onMarkVideoFalseAlarm: () -> Unit,
    onRestoreBuiltinTraining: () -> Unit,
    onDismissPrompt: () -> Unit,
    onDismissVideoTrainNotice: () -> Unit,
    onResetJudgeCooldown: () -> Unit,
    onClearLogs: () -> Unit,
    onZoomChange: (Float) -> Unit,
    onExposureChange: (Float) -> Unit,
    onTapFocus: (PreviewView, Float, Float) -> Unit,
    currentZoom: Float,
    zoomProfile: DeviceZoomProfile,
    currentExposure: Float,
    edgeAlertStage: VoiceStage,
    judgeCooldownSec: Int,
) {
    // Kept with remember, not rememberSaveable, so an open panel does not survive recreation of
    // the hosting activity; it comes back with no panel open.
    var openPanel by remember { mutableStateOf<Panel?>(null) }
    // Enabled only while a panel is open, so back closes that panel first. With no panel open,
    // this handler takes no part and the back press goes to whatever handles it below.
    BackHandler(enabled = openPanel != null) { openPanel = null }

    // Children of this Box are stacked in the order written, each later one drawn over the earlier
    // ones, so the panels at the end cover the preview and both bars.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Selection mode is the only mode in which the preview hands touches to the overlay
        // instead of tap-to-focus.
        CameraPreview(
            cameraManager = cameraManager,
            isSelecting = appMode == AppMode.SELECTING,
            selection = selection,
            onManualFloatSelected = onManualFloatSelected,
            onTapFocus = onTapFocus,
        )
        // Composed only for an active stage. It sits after the preview so it tints the picture,
        // but before the status column so text stays readable above it.
        if (edgeAlertStage != VoiceStage.NONE) {
            EdgeAlertGlow(stage = edgeAlertStage, modifier = Modifier.fillMaxSize())
        }

        // 顶部：状态栏，其下左侧调试行/提竿提示卡，右侧放大镜
        Column(modifier = Modifier.fillMaxWidth().statusBarsPadding()) {
            // statusText is composable because it reads string resources. Tapping the status
            // resets the judge cooldown, which the sub text advertises whenever cooldown seconds
            // are above zero.
            StatusBar(
                mode = appMode,
                statusText = statusText(appMode, calibrationState, latestDetection, trackingResult),
                subStatusText = subStatusText(appMode, calibrationState, trackingResult, autoSelectMessage, judgeCooldownSec),
                watchLevel = trackingResult?.watchLevel,
                colorAlertEnabled = userSettings.colorAlertEnabled,
                eventCount = eventLogs.size,
                onOpenSettings = { openPanel = Panel.SETTINGS },
                onOpenLogs = { openPanel = Panel.LOG },
                onStatusClick = onResetJudgeCooldown,
            )
            // The left column takes all width the magnifier leaves; when the magnifier is hidden
            // it spans the whole row inside the 12 dp margins.
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Raw zoom, exposure and detection numbers appear only when the debug switch
                    // in the settings draft has been saved on.
                    if (userSettings.showDebugPanel) {
                        DebugLine(currentZoom, currentExposure, latestDetection, trackingResult)
                    }
                    // The prompt card appears whenever the caller passes an event; it goes away
                    // only when the caller stops passing one, after feedback or dismissal.
                    if (recentPromptEvent != null) {
                        StrikePromptCard(recentPromptEvent, onFeedback, onDismissPrompt)
                    }
                }
                // Both the setting and a crop are required. The null check also smart-casts
                // croppedBitmap for MagnifierPanel, which takes a non-null Bitmap, and the spacer
                // exists only alongside the panel.
                if (userSettings.showMagnifierView && croppedBitmap != null) {
                    Spacer(modifier = Modifier.width(8.dp))
                    MagnifierPanel(
                        croppedBitmap, latestDetection, trackingResult, calibrationState,
                        eventLogs, userSettings, judgeCooldownSec,
                        onClick = { openPanel = Panel.FISH },
                    )
                }
            }
        }

        // 底部：通知关闭按钮 + 控制面板
        Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            // The training notice counts only while video training is on, so a leftover notice
            // text does not show a dismiss button once training is switched off.
            val showTrainNotice = userSettings.videoTrainingEnabled && !videoTrainNotice.isNullOrBlank()
            // The row is composed only if at least one of the two dismiss buttons has something to
            // close, so no empty gap sits above the control panel.
            if (!companionQuoteNotice.isNullOrBlank() || showTrainNotice) {
                Row(
                    modifier = Modifier.align(Alignment.End).padding(end = 12.dp, bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    if (!companionQuoteNotice.isNullOrBlank()) SmallButton("✕ 关闭台词", ChipBg, onClick = onCompanionDismiss)
                    if (showTrainNotice) SmallButton("✕ 关闭训练提示", ChipBg, onClick = onDismissVideoTrainNotice)
                }
            }
            // The training summary is built here from the learning counts. For example, 3 positive
            // bites and 1 false alarm give "📚 学习库：中鱼3组 · 防误报1组 · " followed by the adaptive scale
            // text.
            ControlPanel(
                mode = appMode,
                isMuted = isMuted,
                zoomRatio = currentZoom,
                zoomProfile = zoomProfile,
                exposureLevel = currentExposure,
                catchStats = catchStats,
                voiceStyle = userSettings.voiceStyle,
                companionQuoteNotice = companionQuoteNotice,
                onAddCatch = onManualCatch,
                onDecrementCatch = onUndoLastCatch,
                onSelectVoiceStyle = onSelectVoicePack,
                onTriggerCompanion = onCompanionTap,
                onOpenFishKnowledge = { openPanel = Panel.FISH },
                videoTrainingEnabled = userSettings.videoTrainingEnabled,
                trainingInfoSummary = "📚 学习库：中鱼${learningSummary.totalPositiveBites}组 · " +
                    "防误报${learningSummary.totalFalseAlarms}组 · ${learningSummary.adaptiveScaleText}",
                targetSpeciesName = userSettings.targetSpecies.shortName,
                videoTrainNotice = videoTrainNotice,
                onTrainRetrospectiveBite = onLearnLastVideoBite,
                onTrainRetrospectiveFalse = onMarkVideoFalseAlarm,
                onSelectFloat = onResetSelection,
                onCalibrate = onStartCalibration,
                onStartPause = onToggleWatching,
                onToggleMute = onToggleMute,
                onZoomChange = onZoomChange,
                onExposureChange = onExposureChange,
            )
        }

        // The when must cover null because openPanel is nullable. Placed last in the Box, the
        // chosen panel is drawn over every other layer.
        when (openPanel) {
            Panel.LOG -> EventLogPanel(eventLogs, onFeedback, onClearLogs, onClose = { openPanel = null })
            // Saving hands the whole draft to the caller and then closes the panel. The close
            // button only clears openPanel, so an unsaved draft is thrown away.
            Panel.SETTINGS -> SettingsPanel(
                userSettings, onPreviewVoicePack, onPreviewCompanionQuote, onRestoreBuiltinTraining,
                onSave = { onSaveSettings(it); openPanel = null },
                onClose = { openPanel = null },
            )
            // The panel gets only whether a crop exists, not the bitmap. Teaching works on
            // whatever crop the caller holds when the callback runs.
            Panel.FISH -> FishPanel(
                latestFishRecognition, fishKnowledgeSummary, fishUserLearnedCount,
                hasCrop = croppedBitmap != null,
                onReanalyzeFish = onReanalyzeFish,
                onLearnFishCrop = onLearnFishCrop,
                onClose = { openPanel = null },
            )
            null -> Unit
        }
    }
}

/**
 * The CameraX preview with the selection overlay on it. The view is handed to the camera manager
 * once, at the first resume on which the camera permission is held (so a grant given in the
 * permission dialog still starts it); its size goes to setViewSize, and a tap outside selection
 * mode focuses there (view pixels).
 */
@Composable
private fun CameraPreview(
    cameraManager: CameraManager,
    isSelecting: Boolean,
    selection: SelectionRect?,
    onManualFloatSelected: (SelectionRect) -> Unit,
    onTapFocus: (PreviewView, Float, Float) -> Unit,
) {
    // The context is used both to build the PreviewView and to check the camera permission.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered so that one PreviewView lives as long as this composable. Recompositions then
    // reuse the view that startCamera was given, rather than a fresh one.
    val previewView = remember {
        PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
    }
    // If the camera manager, view or lifecycle owner changes, the effect is disposed and re-run
    // with started reset to false. startCamera can then run once more for the new combination.
    DisposableEffect(cameraManager, previewView, lifecycleOwner) {
        // Local to one run of the effect; it keeps startCamera to at most one call per run,
        // however many resumes follow.
        var started = false
        fun startIfPermitted() {
            // Checked on every attempt, because the grant can arrive between two resumes while the
            // permission dialog is in front.
            if (!started && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                started = true
                cameraManager.startCamera(previewView)
            }
        }
        // Covers the usual case where permission is already held when the effect first runs,
        // without waiting for a lifecycle event.
        startIfPermitted()
        // Adding an observer to a lifecycle that is already resumed replays the events up to the
        // current state, ON_RESUME included. The started flag keeps that replay from starting the
        // camera a second time.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) startIfPermitted()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Disposal only detaches the observer; nothing here stops the camera, which stays with the
        // camera manager.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The size is reported in pixels on every layout change. The tap detector is keyed on
    // isSelecting, so its coroutine restarts whenever selection mode turns on or off.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { cameraManager.setViewSize(it.width, it.height) }
            .pointerInput(isSelecting) {
                // In selection mode the block returns at once and installs no detector, leaving
                // touches to the selection overlay. Tap positions are Box pixels, which match the
                // preview because both fill the same area.
                if (!isSelecting) detectTapGestures { onTapFocus(previewView, it.x, it.y) }
            }
    ) {
        // The factory returns the remembered view instead of creating one, so the same view is
        // placed in the layout that the camera was started with.
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        // Composed after the preview inside this Box, so the selection rectangle is drawn over the
        // camera image and receives the drag in selection mode.
        FloatSelectionOverlay(
            selection = selection,
            isSelecting = isSelecting,
            onSelectionComplete = onManualFloatSelected,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * Composable only so that stringResource can be called; it holds no state and returns a fresh
 * string on each recomposition.
 */
@Composable
private fun statusText(
    mode: AppMode,
    cal: CalibrationState,
    detection: DetectionResult?,
    tracking: TrackingResult?,
): String = when (mode) {
    AppMode.SELECTING -> stringResource(R.string.status_selecting)
    AppMode.CALIBRATING -> {
        // Any calibration state other than Calibrating counts as 0%. For example, progress 0.374
        // gives 37.4, shown as 37%; coerceIn keeps the shown figure within 0 to 100.
        val pct = ((cal as? CalibrationState.Calibrating)?.progress ?: 0f) * 100f
        stringResource(R.string.status_calibrating) + " ${pct.toInt().coerceIn(0, 100)}%"
    }
    AppMode.CALIBRATED -> stringResource(R.string.status_calibrated)
    // The paused text is a literal, while every other mode reads a string resource.
    AppMode.PAUSED -> "⏸ 已暂停看漂"
    // Order decides the text. Camera shake above 0.13 wins over everything, so a backgroundDelta
    // of 0.2 with a STRIKE level still reads as shaking. An invalid detection comes next, then
    // missing tracking.
    AppMode.WATCHING -> when {
        tracking != null && tracking.backgroundDelta > 0.13f -> stringResource(R.string.status_camera_shaking)
        detection != null && !detection.isValid -> stringResource(R.string.status_tracking_lost)
        tracking == null -> stringResource(R.string.status_normal)
        else -> when (tracking.watchLevel) {
            WatchLevel.NORMAL -> stringResource(R.string.status_normal)
            WatchLevel.ATTENTION -> stringResource(R.string.status_attention)
            WatchLevel.STRIKE -> stringResource(R.string.status_strike)
            WatchLevel.UNABLE_TO_JUDGE -> stringResource(R.string.status_unknown)
        }
    }
    // Both modes read as not calibrated, because watching needs a calibration the user has not
    // made yet.
    AppMode.IDLE, AppMode.SELECTED -> stringResource(R.string.status_not_calibrated)
}

/** Sub text: probability and reason while watching, otherwise the search or calibration note; plus the cooldown. */
private fun subStatusText(
    mode: AppMode,
    cal: CalibrationState,
    tracking: TrackingResult?,
    autoSelectMessage: String?,
    cooldownSec: Int,
): String? {
    // Tracking details win while watching or paused. A failed calibration comes next in any mode,
    // so in IDLE it hides the auto-select message. That message shows only in the three
    // pre-calibration modes.
    val main = when {
        (mode == AppMode.WATCHING || mode == AppMode.PAUSED) && tracking != null ->
            "${tracking.watchLevel.label} · 咬钩概率${tracking.biteProbability}% · ${tracking.reason}"
        cal is CalibrationState.Failed -> "校准失败：${cal.reason}"
        mode == AppMode.IDLE || mode == AppMode.SELECTING || mode == AppMode.SELECTED -> autoSelectMessage
        else -> null
    }
    // A cooldown of zero or less adds nothing, so the reset hint shows only while the cooldown is
    // running.
    val cooldown = if (cooldownSec > 0) "⏳ 判定冷却 ${cooldownSec}s(点此重置)" else null
    // A blank main part is dropped and the rest joined with " · ". For example, main null and
    // cooldown 5 gives only the cooldown note. If nothing is left, the empty string becomes null,
    // so StatusBar gets no sub text.
    return listOfNotNull(main?.takeIf { it.isNotBlank() }, cooldown).joinToString(" · ").ifBlank { null }
}

/**
 * Maps detection sharpness to one of three clarity labels, or null when no detection is available.
 */
@Composable
private fun clarityText(detection: DetectionResult?): String? {
    // No detection means no clarity part at all in the debug line or the magnifier caption.
    val s = detection?.sharpness ?: return null
    // A negative sharpness is treated as not measured and shows nothing, rather than falling into
    // the poor band.
    if (s < 0f) return null
    // Bands are checked from the top. For example, 0.3 fails the 0.5 test, passes the 0.25 test
    // and reads as fair; anything from 0 up to 0.25 reads as poor.
    return when {
        s >= 0.5f -> stringResource(R.string.clarity_good)
        s >= 0.25f -> stringResource(R.string.clarity_fair)
        else -> stringResource(R.string.clarity_poor)
    }
}

/** One line of raw values, shown when the debug setting is on. */
@Composable
private fun DebugLine(zoom: Float, exposure: Float, detection: DetectionResult?, tracking: TrackingResult?) {
    // The exposure is printed doubled with a forced sign. For example, 0.75 shows as "+1.5" and
    // -0.25 as "-0.5"; zoom shows one decimal, such as 2.0x.
    val parts = mutableListOf(
        stringResource(R.string.zoom_label) + " ${"%.1f".format(zoom)}x",
        stringResource(R.string.exposure_label) + " ${"%+.1f".format(exposure * 2f)}",
    )
    // Parts join in this order. Each later part appears only when its source value exists, so with
    // no detection the line ends after zoom and exposure.
    clarityText(detection)?.let { parts += it }
    // Confidence uses two decimals; costMs is printed as given, followed by ms.
    if (detection != null) parts += "置信${"%.2f".format(detection.confidence)} ${detection.costMs}ms"
    // The signed baseline delta has three decimals, for example "Δ+0.012", followed by the bite
    // style label.
    if (tracking != null) parts += "Δ${"%+.3f".format(tracking.deltaFromBaseline)} ${tracking.biteStyleLabel}"
    Text(
        text = parts.joinToString(" · "),
        color = Color.White,
        fontSize = 10.sp,
        modifier = Modifier.background(PanelBg, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

/** The enhanced crop in a small corner panel, captioned with the clarity of the last detection. */
@Composable
private fun MagnifierPanel(
    croppedBitmap: Bitmap,
    detection: DetectionResult?,
    tracking: TrackingResult?,
    cal: CalibrationState,
    eventLogs: List<BiteEventRecord>,
    settings: UserSettings,
    cooldownSec: Int,
    onClick: () -> Unit,
) {
    // Read once so the same text serves both as the accessibility description and as the first
    // part of the caption.
    val desc = stringResource(R.string.magnifier_desc)
    // The fixed panel size in dp drives both the layout size and the pixel scale used for the
    // markers.
    val wDp = 112.dp
    val hDp = 150.dp
    // Converted with the current density. At density 3 the panel is 336 by 450 px, and detection
    // coordinates are scaled by these numbers.
    val (wPx, hPx) = with(LocalDensity.current) { wDp.toPx() to hDp.toPx() }
    // The float mark line comes only from a completed calibration; in any other state it is null
    // and not drawn.
    val baselineTopY = (cal as? CalibrationState.Calibrated)?.data?.baselineTopY
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Detection values are used as fractions of the crop. For example, centerX 0.5 gives cx
        // 168 px at density 3, and topY 0.4 with bottomY 0.6 gives cr 0.1 × 450 = 45 px.
        // alarmCount counts STRIKE entries in the whole log.
        MagnifierView(
            croppedBitmap = croppedBitmap,
            cx = detection?.let { it.centerX * wPx },
            cy = detection?.let { it.centerY * hPx },
            cr = detection?.let { ((it.bottomY - it.topY) / 2f).coerceAtLeast(0f) * hPx },
            countdown = if (cooldownSec > 0) "${cooldownSec}s" else "",
            floatMarkCenterY = baselineTopY?.let { it * hPx },
            watchLevel = tracking?.watchLevel ?: WatchLevel.NORMAL,
            alarmCount = eventLogs.count { it.level == WatchLevel.STRIKE },
            touchSensitivity = settings.sensitivity.multiplier,
            floatSensitivity = settings.sensitivity.multiplier,
            isNightMode = settings.nightColorChangeEnabled,
            onClick = onClick,
            modifier = Modifier
                .size(wDp, hDp)
                .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(16.dp))
                .semantics { contentDescription = desc },
        )
        // listOfNotNull drops the clarity part when there is none, leaving only the description.
        Text(
            text = listOfNotNull(desc, clarityText(detection)).joinToString(" · "),
            color = Color.White,
            fontSize = 10.sp,
            modifier = Modifier.padding(top = 2.dp).background(PanelBg, RoundedCornerShape(6.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}

/** The strike prompt for the newest alert: answer it as the log does, or dismiss it. */
@Composable
private fun StrikePromptCard(
    event: BiteEventRecord,
    onFeedback: (Long, EventFeedback, FishSpeciesProfile?) -> Unit,
    onDismissPrompt: () -> Unit,
) {
    // The red-tinted border sets the prompt apart from the plain debug line above it.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(PanelBg, RoundedCornerShape(12.dp))
            .border(1.dp, Color(0xFFFF8A80).copy(alpha = 0.6f), RoundedCornerShape(12.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The prompt text is built from the event's own level label and time.
        Text("⚡ 刚才${event.level.label}（${event.timeText}）中鱼了吗？", color = AccentYellow, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(event.reason, color = Color.White, fontSize = 11.sp, maxLines = 2)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Prompt answers carry no species. Picking a species is offered only in the log rows;
            // this path records a bite without one.
            SmallButton("✅ 中了", AccentGreen) { onFeedback(event.id, EventFeedback.VALID_BITE, null) }
            SmallButton("❌ 误报", AccentRed) { onFeedback(event.id, EventFeedback.FALSE_ALARM, null) }
            SmallButton("❓ 空竿", ChipBg) { onFeedback(event.id, EventFeedback.UNCONFIRMED, null) }
            // Later only dismisses the prompt and sends no feedback, so the event keeps its
            // current feedback in the log.
            SmallButton("稍后", ChipBg, onClick = onDismissPrompt)
        }
    }
}

/** A full-screen dark panel with a title row (close button plus optional actions) and a body. */
@Composable
private fun OverlayPanel(
    title: String,
    onClose: () -> Unit,
    actions: @Composable () -> Unit = {},
    body: @Composable ColumnScope.() -> Unit,
) {
    // The background comes before systemBarsPadding, so the dark fill reaches under the system
    // bars while the title and body are inset from them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF14181D).copy(alpha = 0.96f))
            .pointerInput(Unit) { detectTapGestures { } } // 不让点击穿透到下层预览
            .systemBarsPadding()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The title's weight pushes the optional actions and the close button to the right edge,
        // with the actions placed before close.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            actions()
            SmallButton("✕ 关闭", ChipBg, onClick = onClose)
        }
        // The body runs in this Column's scope, so callers can use weight and alignment inside it.
        body()
    }
}

/**
 * Lists every recorded alert with feedback buttons; the clear action appears only when there is
 * something to clear.
 */
@Composable
private fun EventLogPanel(
    eventLogs: List<BiteEventRecord>,
    onFeedback: (Long, EventFeedback, FishSpeciesProfile?) -> Unit,
    onClearLogs: () -> Unit,
    onClose: () -> Unit,
) {
    // The title count comes from the unsorted list and matches the number of rows shown.
    OverlayPanel(
        title = "📋 警报记录（${eventLogs.size}）",
        onClose = onClose,
        actions = { if (eventLogs.isNotEmpty()) SmallButton("🗑 清空", AccentRed, onClick = onClearLogs) },
    ) {
        // For an empty list the note is shown and the LazyColumn below is still composed, but with
        // no items.
        if (eventLogs.isEmpty()) {
            Text("暂无记录", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Newest first by timestamp, with equal timestamps ordered by higher id. Keying by id
            // keeps each row's remembered menu state with its event as the list changes;
            // LazyColumn throws if two events share an id.
            items(eventLogs.sortedWith(compareByDescending<BiteEventRecord> { it.timestamp }.thenByDescending { it.id }), key = { it.id }) { ev ->
                EventRow(ev, onFeedback)
            }
        }
    }
}

@Composable
private fun EventRow(ev: BiteEventRecord, onFeedback: (Long, EventFeedback, FishSpeciesProfile?) -> Unit) {
    // Only STRIKE and ATTENTION get their own color; every other level uses the grey.
    val levelColor = when (ev.level) {
        WatchLevel.STRIKE -> Color(0xFFFF8A80)
        WatchLevel.ATTENTION -> Color(0xFFFFE082)
        else -> Color(0xFFB0BEC5)
    }
    Column(
        modifier = Modifier.fillMaxWidth().background(CardBg, RoundedCornerShape(10.dp)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(ev.timeText, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(ev.level.label, color = levelColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The fish note is appended only when it is not blank. For example, feedback label
            // plus a note gives "label·note"; otherwise just the label shows.
            val note = if (ev.fishNote.isNotBlank()) "${ev.feedback.label}·${ev.fishNote}" else ev.feedback.label
            Text("【$note】", color = Color(0xFF80CBC4), fontSize = 12.sp)
        }
        Text(ev.reason, color = Color.White.copy(alpha = 0.9f), fontSize = 11.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each row remembers its own menu flag, so opening the species menu in one row does
            // not open it in another.
            var speciesMenu by remember { mutableStateOf(false) }
            Box {
                SmallButton("✅ 中鱼 ▾", AccentGreen) { speciesMenu = true }
                DropdownMenu(
                    expanded = speciesMenu,
                    onDismissRequest = { speciesMenu = false },
                    modifier = Modifier.background(Color(0xFF1E252B)),
                ) {
                    // Every FishSpeciesProfile entry is offered. Choosing one closes the menu
                    // first and then sends VALID_BITE with that species.
                    FishSpeciesProfile.entries.forEach { sp ->
                        DropdownMenuItem(
                            text = { Text(sp.shortName, color = Color.White) },
                            onClick = { speciesMenu = false; onFeedback(ev.id, EventFeedback.VALID_BITE, sp) },
                        )
                    }
                }
            }
            // False alarm and empty strike send feedback without a species, the same as the prompt
            // card.
            SmallButton("❌ 误报", AccentRed) { onFeedback(ev.id, EventFeedback.FALSE_ALARM, null) }
            SmallButton("❓ 空竿", ChipBg) { onFeedback(ev.id, EventFeedback.UNCONFIRMED, null) }
        }
    }
}

/** Edits a draft copy of the settings; nothing is applied until 保存 hands the whole copy on. */
@Composable
private fun SettingsPanel(
    settings: UserSettings,
    onPreviewVoicePack: (VoiceStage, VoiceStylePack) -> Unit,
    onPreviewCompanionQuote: (VoiceStylePack) -> Unit,
    onRestoreBuiltinTraining: () -> Unit,
    onSave: (UserSettings) -> Unit,
    onClose: () -> Unit,
) {
    // The draft is remembered without a key, so settings that change while the panel is open are
    // not picked up; every edit below replaces the draft with a copy.
    var draft by remember { mutableStateOf(settings) }
    OverlayPanel(
        title = "⚙️ 设置",
        onClose = onClose,
        actions = { SmallButton("💾 保存", AccentGreen) { onSave(draft) } },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SectionTitle("目标鱼种")
            // The hint below follows the draft species, so it changes as soon as a chip is picked,
            // before anything is saved.
            ChipRows(FishSpeciesProfile.entries, { it.shortName }, draft.targetSpecies) { draft = draft.copy(targetSpecies = it) }
            Text(draft.targetSpecies.biteStyleHint, color = Color.White.copy(alpha = 0.7f), fontSize = 11.sp)

            SectionTitle("配音风格")
            ChipRows(VoiceStylePack.entries, { it.shortName }, draft.voiceStyle) { draft = draft.copy(voiceStyle = it) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Previews use the draft voice style, so a pack can be heard before it is saved.
                SmallButton("▶ 有口", ChipBg) { onPreviewVoicePack(VoiceStage.BITE_DETECTED, draft.voiceStyle) }
                SmallButton("▶ 准备", ChipBg) { onPreviewVoicePack(VoiceStage.GET_READY, draft.voiceStyle) }
                SmallButton("▶ 提竿", ChipBg) { onPreviewVoicePack(VoiceStage.STRIKE_NOW, draft.voiceStyle) }
                SmallButton("▶ 陪伴台词", ChipBg) { onPreviewCompanionQuote(draft.voiceStyle) }
            }

            SectionTitle("灵敏度")
            ChipRows(SensitivityPreset.entries, { it.label }, draft.sensitivity) { draft = draft.copy(sensitivity = it) }

            // The heading reads the draft value, so it moves with the slider and the step buttons.
            SectionTitle("判定间隔 ${draft.judgeIntervalSec} 秒")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each step is clamped to 4..600. At 4 the minus button leaves the value at 4, and
                // at 600 plus leaves it at 600.
                SmallButton("−", ChipBg) { draft = draft.copy(judgeIntervalSec = (draft.judgeIntervalSec - 1).coerceIn(4, 600)) }
                // The stored value is clamped before display, so an out-of-range saved value
                // cannot put the slider outside its range. Moves are rounded, so 37.6 stores 38.
                Slider(
                    value = draft.judgeIntervalSec.coerceIn(4, 600).toFloat(),
                    onValueChange = { draft = draft.copy(judgeIntervalSec = Math.round(it).coerceIn(4, 600)) },
                    valueRange = 4f..600f,
                    modifier = Modifier.weight(1f).semantics { contentDescription = "判定间隔" },
                    colors = SliderDefaults.colors(
                        thumbColor = Color.White,
                        activeTrackColor = Color(0xFF2471C8),
                        inactiveTrackColor = Color(0xFF3D3D3D),
                    ),
                )
                SmallButton("+", ChipBg) { draft = draft.copy(judgeIntervalSec = (draft.judgeIntervalSec + 1).coerceIn(4, 600)) }
            }

            SectionTitle("开关")
            // Each switch replaces exactly one Boolean field of the draft copy; none of them takes
            // effect until the draft is saved.
            SwitchRow("陪伴模式（空闲陪聊）", draft.companionModeEnabled) { draft = draft.copy(companionModeEnabled = it) }
            SwitchRow("轻声播报", draft.quietVoiceMode) { draft = draft.copy(quietVoiceMode = it) }
            SwitchRow("震动提醒", draft.vibrationEnabled) { draft = draft.copy(vibrationEnabled = it) }
            SwitchRow("颜色警示", draft.colorAlertEnabled) { draft = draft.copy(colorAlertEnabled = it) }
            SwitchRow("抗风浪", draft.antiWaveEnabled) { draft = draft.copy(antiWaveEnabled = it) }
            SwitchRow("自学习（按反馈调整判定）", draft.selfLearningEnabled) { draft = draft.copy(selfLearningEnabled = it) }
            SwitchRow("视频/直播训练", draft.videoTrainingEnabled) { draft = draft.copy(videoTrainingEnabled = it) }
            SwitchRow("自动构图寻漂", draft.autoFramingEnabled) { draft = draft.copy(autoFramingEnabled = it) }
            SwitchRow("夜光漂变色识别", draft.nightColorChangeEnabled) { draft = draft.copy(nightColorChangeEnabled = it) }
            SwitchRow("夜间调暗屏幕", draft.nightDimScreenEnabled) { draft = draft.copy(nightDimScreenEnabled = it) }
            SwitchRow("省电模式", draft.powerSaveEnabled) { draft = draft.copy(powerSaveEnabled = it) }
            // Turning the magnifier off here hides it only after saving, because MainScreen reads
            // userSettings, not the draft.
            SwitchRow("显示放大镜", draft.showMagnifierView) { draft = draft.copy(showMagnifierView = it) }
            SwitchRow("调试信息", draft.showDebugPanel) { draft = draft.copy(showDebugPanel = it) }

            SectionTitle("训练库")
            // Restoring acts at once through its callback; it is not part of the draft and saving
            // or closing does not change it.
            SmallButton("🔄 恢复内置训练库", ChipBg, onClick = onRestoreBuiltinTraining)
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

/**
 * Shows the latest recognition and the knowledge counts, and lets the current crop be taught as
 * one of the model's classes.
 */
@Composable
private fun FishPanel(
    recognition: FishRecognitionResult?,
    knowledgeSummary: String,
    userLearnedCount: Int,
    hasCrop: Boolean,
    onReanalyzeFish: () -> Unit,
    onLearnFishCrop: (FishSpeciesNeuralModel.SpeciesClassInfo, Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // Remembered only while the panel is open, so "also count one" starts unchecked each time the
    // panel is opened.
    var alsoCatch by remember { mutableStateOf(false) }
    OverlayPanel(title = "📸 识鱼 · 鱼类知识库", onClose = onClose, actions = { SmallButton("🔍 重新识别", Color(0xFF1565C0), onClick = onReanalyzeFish) }) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().background(CardBg, RoundedCornerShape(10.dp)).padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Three cases: no recognition yet, a recognition with no fish in the frame, and a
                // fish with its details.
                when {
                    recognition == null ->
                        Text("尚未识别：把鱼放进框内后点「重新识别」", color = Color.White, fontSize = 13.sp)
                    !recognition.isFishPresent ->
                        Text("框内未发现鱼（${recognition.confidencePct}%）", color = Color.White, fontSize = 13.sp)
                    else -> {
                        // The sub-species name is preferred, with the species short name as
                        // fallback when it is blank; the species short name is still shown in
                        // brackets.
                        val name = recognition.subSpeciesName.ifBlank { recognition.species.shortName }
                        Text(
                            "🐟 $name（${recognition.species.shortName}） 置信 ${recognition.confidencePct}%",
                            color = AccentYellow, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        )
                        // A second candidate line appears only when the recognition provides a
                        // non-blank name.
                        if (recognition.secondCandidateName.isNotBlank()) {
                            Text("次选：${recognition.secondCandidateName}", color = Color.White, fontSize = 12.sp)
                        }
                        Text("特征：${recognition.visualFeature.describeTrait()}", color = Color.White, fontSize = 12.sp)
                    }
                }
            }
            Text(knowledgeSummary, color = Color(0xFF80CBC4), fontSize = 12.sp)
            Text("已自学样本：$userLearnedCount 组", color = Color(0xFF80CBC4), fontSize = 12.sp)

            SectionTitle("把当前框内鱼体教给知识库")
            // Without a crop the class buttons are still drawn but grey, and this line explains
            // why taps on them do nothing.
            if (!hasCrop) Text("暂无框内画面，先选定浮漂/鱼体区域", color = Color.White.copy(alpha = 0.7f), fontSize = 11.sp)
            // Tapping the whole row toggles the checkbox, not just the box itself; both paths
            // write the same alsoCatch flag.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { alsoCatch = !alsoCatch }) {
                Checkbox(checked = alsoCatch, onCheckedChange = { alsoCatch = it })
                Text("同时记一尾", color = Color.White, fontSize = 13.sp)
            }
            // Classes are laid out three to a row. For 7 classes the rows hold 3, 3 and 1, and the
            // last row gets 2 spacers so its button keeps one third of the width.
            FishSpeciesNeuralModel.classes.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                    // SmallButton has no disabled state, so the grey color signals it and the
                    // click body checks hasCrop itself. A tap passes the class and the current
                    // checkbox value.
                    row.forEach { cls ->
                        SmallButton(
                            text = cls.displayName,
                            color = if (hasCrop) AccentGreen else Color(0xFF303030),
                            modifier = Modifier.weight(1f),
                        ) { if (hasCrop) onLearnFishCrop(cls, alsoCatch) }
                    }
                    repeat(3 - row.size) { Spacer(modifier = Modifier.weight(1f)) }
                }
            }
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = AccentYellow, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/** Choice chips, three to a row; the chip equal to [current] is highlighted. */
@Composable
private fun <T> ChipRows(options: List<T>, label: (T) -> String, current: T, onPick: (T) -> Unit) {
    // Lays the options out three to a row in list order and highlights the one equal to current;
    // picking a chip only calls onPick.
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        options.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                row.forEach { opt ->
                    val selected = opt == current
                    // Selection is decided by equality, so exactly the options equal to current
                    // are highlighted, even if the list holds duplicates.
                    SmallButton(
                        text = label(opt),
                        color = if (selected) Color(0xFF2471C8) else ChipBg,
                        modifier = Modifier.weight(1f),
                    ) { onPick(opt) }
                }
                // Spacers pad a short last row. For example, 5 options give rows of 3 and 2, and
                // the second row gets one spacer so chips keep equal widths.
                repeat(3 - row.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The label's weight leaves the switch at its natural width at the right edge of the card.
    Row(
        modifier = Modifier.fillMaxWidth().background(CardBg, RoundedCornerShape(8.dp)).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Clip comes before background so the fill and the click ripple follow the rounded corners;
 * clickable comes before padding so the whole padded area takes taps.
 */
@Composable
private fun SmallButton(text: String, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(7.dp))
            .background(color)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // One line only, so long labels are cut off rather than making button rows taller.
        Text(text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
