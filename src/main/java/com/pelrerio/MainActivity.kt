/*
 * Watches a fishing float through the camera and turns its motion into bite alerts, catch counts
 * and companion voice lines. onCreate wires three CameraManager callbacks: full-frame search
 * results go to handleAutoDetectResult, crops of the chosen box go to onCroppedFrame, and wide
 * frames go to handleWideCameraFishFrame. A found float passes through applySelectionRect into
 * CALIBRATING and then WATCHING. In WATCHING, each frame's detection is compared with the
 * calibrated baseline, and AlertManager decides what to announce. Compose state fields feed the
 * UI, while plain frame counters decide when the box is dropped and the search restarts. onPause
 * saves zoom, exposure, box and baseline so that onCreate can restore them before the camera
 * starts.
 */
package com.pelrerio

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.pelrerio.alert.AlertManager
import com.pelrerio.calibration.CalibrationData
import com.pelrerio.calibration.CalibrationManager
import com.pelrerio.calibration.CalibrationState
import com.pelrerio.camera.CameraManager
import com.pelrerio.camera.DeviceZoomProfile
import com.pelrerio.learning.BiteLearningEngine
import com.pelrerio.learning.FishRecognitionResult
import com.pelrerio.learning.FishSpeciesKnowledgeBase
import com.pelrerio.learning.FishSpeciesProfile
import com.pelrerio.learning.LearningSummary
import com.pelrerio.license.LicenseGate
import com.pelrerio.log.BiteEventRecord
import com.pelrerio.log.EventFeedback
import com.pelrerio.log.EventLogManager
import com.pelrerio.security.CryptoVault
import com.pelrerio.selection.AppMode
import com.pelrerio.selection.SelectionRect
import com.pelrerio.settings.CatchCounterStats
import com.pelrerio.settings.SettingsRepository
import com.pelrerio.settings.UserSettings
import com.pelrerio.tracker.DetectionResult
import com.pelrerio.tracker.FloatTracker
import com.pelrerio.tracker.TrackingResult
import com.pelrerio.tracker.VoiceStage
import com.pelrerio.tracker.WatchLevel
import com.pelrerio.ui.theme.PelreRioTheme
import kotlin.math.abs
import kotlin.math.max

/**
 * Single owner of every manager and of all session state; the lateinit managers must be assigned
 * in onCreate before any camera callback can reach them.
 */
class MainActivity : ComponentActivity() {

    /**
     * Built eagerly because it needs no Context; after each call its state flow's current value is
     * copied into calibrationState.
     */
    val calibrationManager = CalibrationManager()
    // ★ lateinit：需要 Context 初始化，在 onCreate 中赋值
    lateinit var cameraManager: CameraManager
    val floatTracker = FloatTracker()
    /**
     * Assigned in onCreate. Reading any of these lateinit managers earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var alertManager: AlertManager
    lateinit var settingsRepository: SettingsRepository
    lateinit var eventLogManager: EventLogManager
    lateinit var learningEngine: BiteLearningEngine
    lateinit var fishKnowledgeBase: FishSpeciesKnowledgeBase

    // ── UI 状态 ──────────────────────────────────────────────────────────

    var hasCameraPermission by mutableStateOf(false)
        /**
         * Written only by the permission launcher callback, onCreate and onResume.
         */
        private set
    var permissionDeniedPermanently by mutableStateOf(false)
        private set

    var appMode by mutableStateOf(AppMode.IDLE)
    /**
     * Plain field, not Compose state. It is passed to floatTracker.detect and decides where a
     * failed calibration leads: true goes back to SELECTING, false goes to IDLE with a new
     * auto-detect.
     */
    var isManualSelection: Boolean = false
    var selection by mutableStateOf<SelectionRect?>(null)
    /**
     * Set in onCreate when the restored zoom is above 1.08x, and by every manual selection;
     * cleared only when an auto-detected candidate is confirmed.
     */
    var isHumanAssistingZoom: Boolean = false        // ★ 人工协助变焦/框选后，不再自动变焦扫描

    // ★ 提竿/换饵状态：浮漂离开画面后的陪聊与识鱼控制
    var isRodLiftedNoFloat: Boolean = false
    /**
     * elapsedRealtime timestamp of entering the lifted state; the first companion line waits until
     * 5500 ms after it.
     */
    private var rodLiftedStartMs: Long = 0L
    /**
     * Enforces at least 18 s between lift companion lines, even across separate lifts.
     */
    private var lastLiftCompanionMs: Long = 0L
    /**
     * Limits each lift to one companion line; it is reset only when a new lift starts.
     */
    private var spokeLiftCompanion = false

    /**
     * Status banner text; null hides it.
     */
    var autoSelectMessage by mutableStateOf<String?>(null)
    /**
     * Replaced on every cropped frame before detection runs, so the UI shows exactly the bitmap
     * that was analysed.
     */
    var croppedBitmap by mutableStateOf<Bitmap?>(null)
        private set
    var isMuted by mutableStateOf(false)

    /**
     * Snapshot of calibrationManager.state.value, refreshed after every calibration call so
     * Compose recomposes on change.
     */
    var calibrationState: CalibrationState by mutableStateOf<CalibrationState>(CalibrationState.NotCalibrated)
        private set
    var latestDetection: DetectionResult? by mutableStateOf<DetectionResult?>(null)
        private set

    /**
     * Cleared whenever the box is reset or dropped; it holds a value only after computeState runs
     * in WATCHING.
     */
    var trackingResult by mutableStateOf<TrackingResult?>(null)

    /** 候选浮漂快速复核：连续命中 2 次才锁定 */
    var verifyCandidateRect: SelectionRect? = null
    /**
     * Consecutive sightings of roughly the same candidate; two are needed before the candidate is
     * applied.
     */
    var verifyCandidateHits = 0
    /**
     * Misses since the last sighting; one miss is tolerated, the second discards the candidate.
     */
    var verifyCandidateMisses = 0

    // ── 设置 / 记录相关 ──────────────────────────────────────────────────

    var userSettings by mutableStateOf(UserSettings())
    /**
     * Replaced with eventLogManager.getAll() or updateFeedback's returned list after every new
     * event.
     */
    var eventLogs by mutableStateOf<List<BiteEventRecord>>(emptyList())
    /**
     * Placeholder summary shown until onCreate loads the real one from learningEngine.
     */
    var learningSummary by mutableStateOf(LearningSummary(15, 6, "标准均衡", "内置15组中鱼漂相数据库"))
    /**
     * Set only for STRIKE_NOW announcements when video training is enabled.
     */
    var recentPromptEvent by mutableStateOf<BiteEventRecord?>(null)

    var videoTrainNotice by mutableStateOf<String?>(null)

    // ── 连钓计数 + APP 陪跑 ────────────────────────────────────────────────

    var catchStats by mutableStateOf(CatchCounterStats())
    /**
     * Shared timestamp for the idle companion timer; bite announcements, companion lines and
     * catches all push it forward.
     */
    var lastBiteOrCompanionMs = 0L
    var companionQuoteNotice by mutableStateOf<String?>(null)

    // ── 物种自学习识鱼 ──────────────────────────────────────────────────

    var latestFishRecognition by mutableStateOf<FishRecognitionResult?>(null)
    var fishKnowledgeSummary by mutableStateOf("")
    var fishUserLearnedCount by mutableIntStateOf(0)
    /**
     * Failed auto-detect callbacks. When the sweep is not allowed to run, ten failures end the
     * automatic search.
     */
    var unselectedScanFailures = 0
    /**
     * Set to 26 on session restore and 24 on resume; while it is positive, frames with no float
     * are skipped entirely.
     */
    private var resumeGraceFramesRemaining = 0

    // ── 变焦/曝光（供 UI 显示）──────────────────────────────────────────

    var zoomProfile by mutableStateOf(DeviceZoomProfile())
        /**
         * Written only by the camera's zoom-profile callback.
         */
        private set
    /**
     * Mirrors the zoom most recently requested from the camera; onPause saves it and onResume
     * restores it.
     */
    var zoomRatio by mutableFloatStateOf(1.0f)
    /**
     * Restored from the saved session, saved in onPause and passed back to the camera on resume.
     */
    var exposureLevel by mutableFloatStateOf(0f)

    // ── 边缘预警 / 判定冷却（供 UI 显示）────────────────────────────────

    var edgeAlertStage by mutableStateOf(VoiceStage.NONE)
    /**
     * Seconds left in AlertManager's judge cooldown, refreshed on every WATCHING frame that
     * reaches computeState.
     */
    var judgeCooldownSec by mutableIntStateOf(0)
    /**
     * Earliest elapsedRealtime at which a shown alert stage may fall back to NONE.
     */
    private var edgeAlertHoldUntilMs = 0L

    /** 框内连续未检出浮漂的帧数 */
    private var missingInBoxFrames = 0
    /**
     * Consecutive calm WATCHING frames; after 35 the baseline is corrected toward the float's
     * current position.
     */
    private var calmFramesInBox = 0

    /** 连续场景不匹配的帧数 */
    private var sceneMismatchFrames = 0
    /** 未框选时自动变焦扫描的计数 */
    var autoSearchSweepTicks = 0

    /** 校准时记录的背景亮度与色比（-1 表示未记录） */
    private var calibratedBgLuma = -1f
    /**
     * Paired with calibratedBgLuma; both are written together and blended together.
     */
    private var calibratedBgColorRatio = -1f

    // ─────────────────────────────────────────────────────────────────────

    val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        hasCameraPermission = isGranted
        // Permanent denial is only evaluated after a refusal; a grant leaves the flag as it was.
        if (!isGranted) {
            // Right after a denial, a false rationale answer means the system will not show the
            // permission dialog again, so the UI must send the user to settings.
            permissionDeniedPermanently = !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CryptoVault.bindIntegrity(applicationContext)

        // Lets content draw behind the system bars; insets are left to the Compose content.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Keeps the screen on for the whole session so watching is not interrupted by the display
        // timing out.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Managers are built before anything is loaded from them; everything below depends on them
        // existing.
        alertManager = AlertManager(this)
        settingsRepository = SettingsRepository(this)
        eventLogManager = EventLogManager(this)
        learningEngine = BiteLearningEngine(this)
        fishKnowledgeBase = FishSpeciesKnowledgeBase(this)
        // Settings are loaded before CameraManager is created, because its analysis interval
        // depends on powerSaveEnabled.
        userSettings = settingsRepository.load()
        catchStats = settingsRepository.loadCatchStats()
        eventLogs = eventLogManager.getAll()
        learningSummary = learningEngine.getSummary()
        fishKnowledgeSummary = fishKnowledgeBase.getKnowledgeSummaryText()
        fishUserLearnedCount = fishKnowledgeBase.userLearnedCount
        // Starts the idle companion clock now, so the first idle quote cannot come before four
        // quiet minutes have passed.
        lastBiteOrCompanionMs = SystemClock.elapsedRealtime()

        // The saved session is read before the camera exists, so its zoom and exposure can be the
        // camera's first targets.
        val savedSession   = settingsRepository.loadLockedSession()

        // ★ 在 CameraManager 初始化前，先载入上次保存的焦段与曝光
        zoomRatio = savedSession.zoomRatio
        exposureLevel = savedSession.exposureLevel
        // A restored zoom above 1.08x counts as human-assisted, so the automatic zoom sweep will
        // not override it.
        if (savedSession.zoomRatio > 1.08f) {
            isHumanAssistingZoom = true
        }

        // 等 settings 加载完后再创建 CameraManager（保持生命周期一致）
        cameraManager = CameraManager(this, this).also { cam ->
            // ★ 分析间隔：省电模式 180ms，否则 70ms
            cam.analysisIntervalMs = if (userSettings.powerSaveEnabled) 180L else 70L
            // 有保存的锁定选区时不进入快速阶段
            cam.isFastPhase = !savedSession.wasLockedOrWatching || savedSession.selection == null
            // Analysis runs every 180 ms in power-save mode and 70 ms otherwise. Fast phase is
            // skipped only when a locked box was saved.
            cam.targetZoomRatio = savedSession.zoomRatio      // 先应用已存在的焦段！
            cam.targetExposureLevel = savedSession.exposureLevel // 先应用已存在的曝光！
            // Runs once the device zoom limits are known. Example: a restored 8.0x on a device
            // with maxUsableZoomRatio 5.0 becomes 5.0, applied to both the target and the live
            // control. Differences up to 0.02 are ignored.
            cam.onZoomProfileReady = { profile ->
                zoomProfile = profile
                // ★ 把当前焦段钳制在设备可用范围内
                val clamped = zoomRatio.coerceIn(profile.minZoomRatio, profile.maxUsableZoomRatio)
                if (kotlin.math.abs(clamped - zoomRatio) > 0.02f) {
                    zoomRatio = clamped
                    cam.targetZoomRatio = clamped
                    cam.cameraControls.zoomRatio = clamped
                }
            }
            // Cropped frames of the selected box drive detection, calibration and bite judgement.
            cam.onCroppedFrame = { bmp -> onCroppedFrame(bmp) }
            // Full-frame search frames, used both when nothing is selected and for a background
            // relock.
            cam.onAutoDetectFrame = { searchBmp, searchRegion ->
                handleAutoDetectResult(searchBmp, searchRegion)
            }
            // Wide frames used for fish recognition while the rod is lifted.
            cam.onWideFishFrame = { wideBmp ->
                handleWideCameraFishFrame(wideBmp)
            }
        }

        // ★★ 上次处于锁定状态且有保存的选区时，直接恢复选区与校准基线
        if (savedSession.wasLockedOrWatching && savedSession.selection != null) {
            // Restores the box in both the UI state and the camera crop, so cropped frames match
            // the saved baseline.
            selection = savedSession.selection
            cameraManager.setSelection(savedSession.selection)
            
            // 用保存的基线重建校准数据
            val restoredCal = CalibrationData(
                baselineRect = savedSession.selection,
                baselineTopY = savedSession.baselineTopY,
                naturalVariance = savedSession.naturalVariance,
                baselineColorRatio = savedSession.baselineColorRatio,
                baselineExposedHeight = savedSession.baselineExposedHeight,
                timestamp = System.currentTimeMillis()
            )
            // Rebuilds calibration from the saved numbers and stamps it with the current time, so
            // no new sampling is needed.
            calibrationState = CalibrationState.Calibrated(restoredCal)
            // Resumes straight into WATCHING and skips the calibration phase.
            appMode = AppMode.WATCHING
            // Gives the detector 26 frames to find the float before missing-frame counters start
            // counting toward rod-lift or drop.
            resumeGraceFramesRemaining = 26
            autoSelectMessage = "🔒 已恢复上次锁定变焦与浮漂位置，正在核验框内浮漂…"
        }

        // 申请相机权限
        hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        // When permission is missing the launcher is fired immediately; its result updates
        // hasCameraPermission, which the UI observes.
        if (!hasCameraPermission) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }

        // The whole UI reads and writes this activity's public state through MainActivityContent,
        // shown only while the licence gate finds an active licence.
        setContent {
            PelreRioTheme {
                LicenseGate {
                    MainActivityContent(activity = this@MainActivity)()
                }
            }
        }
    }

    // ── 未选区或后台重锁时：全画面浮漂搜索结果回调 ──────────────────────────

    private fun handleAutoDetectResult(searchBmp: Bitmap, searchRegion: SelectionRect) {
        // While the user is drawing a box by hand (SELECTING), automatic results are ignored
        // unless a background relock request is pending.
        if (!isBackgroundRelock && appMode == AppMode.SELECTING) return

        // Search for a float in the search region; night mode changes how the float colour is
        // matched.
        val rect = floatTracker.autoDetectFloatRect(
            searchBmp,
            searchRegion,
            nightModeEnabled = userSettings.nightColorChangeEnabled
        )

        // The relock flag is cleared before the result is checked, so each request uses exactly
        // one frame; a miss keeps the old box unchanged.
        if (isBackgroundRelock) {
            isBackgroundRelock = false
            if (rect != null && rect.isValid()) {
                val oldSel       = selection
                // Manhattan distance between centres; with no previous box it is 1 so the scene
                // counts as changed. Example: (0.50, 0.40) to (0.53, 0.42) gives 0.05, above
                // 0.045, so full recalibration.
                val movedDistance = if (oldSel != null) {
                    kotlin.math.abs(rect.centerX - oldSel.centerX) +
                    kotlin.math.abs(rect.centerY - oldSel.centerY)
                } else 1f

                val isTotalSceneChanged = missingInBoxFrames >= 4 || movedDistance > 0.045f
                
                selection = rect
                cameraManager.setSelection(rect)
                cameraManager.lockFocusOnViewPoint(rect.centerX, rect.centerY)
                
                // Tracker history, alert cooldown and counters are reset before deciding between
                // recalibration and keeping the baseline, because both paths start fresh tracking.
                floatTracker.reset()
                alertManager.resetCooldown()
                edgeAlertStage = VoiceStage.NONE
                missingInBoxFrames = 0
                calmFramesInBox = 0
                sceneMismatchFrames = 0
                
                if (isTotalSceneChanged) {
                    autoSelectMessage = "🎯 已重锁新位置浮漂，待平稳自动校准…"
                    trackingResult = null
                    appMode = AppMode.CALIBRATING
                    calibrationManager.startCalibration(rect)
                    calibrationState = calibrationManager.state.value
                } else {
                    // ★ 位置变化不大：保留校准，仅更新动态基线
                    if (calibrationState is CalibrationState.Calibrated) {
                        // Keeps the calibration only when one exists; the fixed top 0.42 is
                        // provisional until the next valid WATCHING frame takes a real snapshot.
                        // If not calibrated, only the box changes.
                        needsBaselineSnap = true
                        calibrationManager.updateDynamicBaseline(rect, newBaselineTopY = 0.42f)?.let {
                            calibrationState = it
                        }
                        autoSelectMessage = "🎯 全画面自动追漂已锁定"
                    }
                }
            }
            return
        }

        // First sighting or repeat of a candidate; nothing is applied until the second consistent
        // hit.
        if (rect != null && rect.isValid()) {
            val priorCandidate = verifyCandidateRect
            // Counts as the same candidate when centres differ by under 0.065 horizontally and
            // 0.075 vertically, e.g. 0.40 to 0.45 across still matches.
            val sameAsLastCandidate = priorCandidate != null &&
                kotlin.math.abs(rect.centerX - priorCandidate.centerX) < 0.065f &&
                kotlin.math.abs(rect.centerY - priorCandidate.centerY) < 0.075f

            if (sameAsLastCandidate) {
                verifyCandidateHits++
                verifyCandidateMisses = 0
                verifyCandidateRect = rect
            } else {
                verifyCandidateRect = rect
                verifyCandidateHits = 1
                verifyCandidateMisses = 0
                // A new candidate triggers focus at its centre, so the confirming frame is taken
                // in focus there.
                cameraManager.triggerFocusOnViewPoint(rect.centerX, rect.centerY)
            }

            // One hit shows progress and waits for the next search frame.
            if (verifyCandidateHits < 2) {
                autoSelectMessage =
                    "🎯 发现疑似浮漂，正在快速确认 (${verifyCandidateHits}/2)…"
                return
            }

            // A confirmed candidate clears the candidate state, sweep counters and human-zoom mark
            // before the box is applied.
            verifyCandidateRect = null
            verifyCandidateHits = 0
            verifyCandidateMisses = 0
            autoSearchSweepTicks = 0
            unselectedScanFailures = 0
            // ★ 自动识别成功，清除人工变焦标记
            isHumanAssistingZoom = false
            applySelectionRect(rect, isAuto = true)
            return
        }

        // ★ 候选未命中：允许一次复核后再放弃
        if (verifyCandidateRect != null) {
            // A miss while a candidate is pending: the first one keeps the candidate for another
            // look, the second discards it and counts as a normal failure.
            verifyCandidateMisses++
            if (verifyCandidateMisses <= 1) {
                autoSelectMessage = "🎯 正在定焦复核疑似浮漂…"
                return
            }
            verifyCandidateRect = null
            verifyCandidateHits = 0
            verifyCandidateMisses = 0
        }

        // Counts toward the ten-failure stop used when the zoom sweep is not allowed.
        unselectedScanFailures++

        // ── 未找到浮漂：慢速变焦扫描
        autoSearchSweepTicks++

        if (userSettings.autoFramingEnabled && !isHumanAssistingZoom && selection == null) {
            // ★ 每 2 次回调前进一步，最多 24 次
            if (autoSearchSweepTicks % 2 == 0 && autoSearchSweepTicks <= 24) {
                // Ticks 2, 4, …, 24 give steps 1 to 12; odd ticks only wait. Step 12 falls into
                // the else branch and returns to the minimum zoom.
                val step = autoSearchSweepTicks / 2
                val targetZoom = run {
                    val minZ = zoomProfile.minZoomRatio
                    // Sweep ceiling: 1.4 times the optical maximum, at least 3.2x, capped at the
                    // usable maximum. Example: optical 2.0 gives 2.8, raised to 3.2.
                    val maxZ = max(zoomProfile.maxOpticalZoomRatio * 1.4f, 3.2f).coerceAtMost(zoomProfile.maxUsableZoomRatio)
                    // ★ 前 12 步在最小焦段与上限之间按对数均匀分布
                    if (step <= 11 && maxZ > minZ + 0.05f) {
                        // Log-spaced zoom so each step enlarges by the same ratio. Example: minZ
                        // 1.0, maxZ 3.2, step 5 gives progress 0.4545 and zoom about 1.70x.
                        val progress = (step.toDouble() / 11.0).coerceIn(0.0, 1.0)
                        val logMin  = kotlin.math.ln(minZ.toDouble())
                        val logMax  = kotlin.math.ln(maxZ.toDouble())
                        kotlin.math.exp(logMin + (logMax - logMin) * progress).toFloat().coerceIn(minZ, maxZ)
                    } else {
                        // ★ 超出步数后回到最小焦段
                        minZ
                    }
                }
                // Both the stored target and the live control are set, so the next analysed frame
                // already uses the new zoom.
                zoomRatio = targetZoom
                cameraManager.targetZoomRatio = targetZoom
                cameraManager.cameraControls.zoomRatio = targetZoom
                // ★ 每隔一步在画面中上部触发一次对焦
                if (step % 2 == 0) {
                    // Even steps refocus at a point slightly above centre.
                    cameraManager.triggerFocusOnViewPoint(0.5f, 0.36f)
                }
                // Tells the user whether the current sweep zoom is optical or digital.
                val zoomLabel = if (zoomProfile.isOpticalAt(targetZoom)) "光学" else "数码"
                autoSelectMessage = "🔍 慢速变焦寻漂中（${"%.1f".format(targetZoom)}x $zoomLabel）正在观察浮漂特征…"
            } else if (autoSearchSweepTicks > 25 && selection == null) {
                // ★ 扫描结束仍未找到：停止自动扫描，转为手动框选
                autoSearchSweepTicks = 0
                // Tick 26 is the first even tick above 24, so the sweep ends there: automatic
                // scanning stops and the user is asked to draw a box.
                cameraManager.autoScanWhenUnselected = false
                autoSelectMessage = "未自动确认浮漂：可拉动下方「变焦」协助，或直接手指框选/点按浮漂"
                appMode = AppMode.SELECTING
            }
        } else if (unselectedScanFailures >= 10 && selection == null) {
            // When the sweep cannot run (auto-framing off, human zoom, or a box exists), the
            // search gives up after ten failed callbacks.
            cameraManager.autoScanWhenUnselected = false
            autoSelectMessage = "未自动确认浮漂：请直接手指框选或点按浮漂位置"
            appMode = AppMode.SELECTING
        }
    }

    /**
     * 应用选区（自动识别或手动框选），并进入校准
     */
    fun applySelectionRect(rect: SelectionRect, isAuto: Boolean) {
        // Shared entry for confirmed auto detections and manual boxes. It switches the camera back
        // from lift mode and restarts calibration from scratch.
        isManualSelection = !isAuto
        isRodLiftedNoFloat = false
        // Wide fish scanning stops, auto scan is re-enabled, fast phase is restarted, and fish
        // auto-catch state is cleared for the new box.
        cameraManager.enableWideFishScan = false
        cameraManager.autoScanWhenUnselected = true
        cameraManager.isFastPhase = true
        fishKnowledgeBase.resetAutoCatchState()
        
        // 自动识别且浮漂过小时，适度放大焦段
        if (isAuto && userSettings.autoFramingEnabled) {
            // Ceiling: 1.6 times the optical maximum, at least 3.6x, capped at the usable zoom.
            // Example: zoom 2.0 and ceiling 3.6 with box height 0.10 gives 2.5x.
            val searchCeiling = max(zoomProfile.maxOpticalZoomRatio * 1.6f, 3.6f)
                .coerceAtMost(zoomProfile.maxUsableZoomRatio)
            if (rect.height < 0.14f && zoomRatio < searchCeiling * 0.85f) {
                val newZ = (zoomRatio * 1.25f).coerceIn(zoomProfile.minZoomRatio, searchCeiling)
                zoomRatio = newZ
                cameraManager.targetZoomRatio = newZ
                cameraManager.cameraControls.zoomRatio = newZ
            }
        } else if (!isAuto) {
            // ★ 手动框选：标记为人工协助
            isHumanAssistingZoom = true
        }
        
        // The box is applied and focused after any zoom change, before the core state is reset.
        selection = rect
        cameraManager.setSelection(rect)
        cameraManager.triggerFocusOnViewPoint(rect.centerX, rect.centerY)
        autoSelectMessage = if (isAuto) "🎯 已识别浮漂，正在极速校准基准…" else "🎯 已框选浮漂，正在极速校准基准…"
        
        // 核心态复位
        missingInBoxFrames = 0
        needsBaselineSnap = false
        calmFramesInBox = 0
        unselectedScanFailures = 0
        sceneMismatchFrames = 0
        calibratedBgLuma = -1f
        calibratedBgColorRatio = -1f
        edgeAlertStage = VoiceStage.NONE
        
        // Old tracking history and stale results are dropped, so calibration samples only the new
        // box.
        floatTracker.reset()
        alertManager.resetCooldown()
        latestDetection = null
        trackingResult = null
        
        // ★★ 进入校准阶段
        appMode = AppMode.CALIBRATING
        // Calibration starts last, after all resets, and its initial state is copied for the UI.
        calibrationManager.startCalibration(rect)
        calibrationState = calibrationManager.state.value
    }

    // ★ 后台重锁标志；重锁后首个有效帧需重新记录基线
    var isBackgroundRelock = false
    /**
     * When true, the next valid WATCHING frame overwrites the background reference and the
     * baseline with live values.
     */
    private var needsBaselineSnap = false

    /** 根据框内浮漂位置动态平移选区，并同步跟踪窗口与基线 */
    private fun updateDynamicBoxTracking(detected: DetectionResult) {
        // Does nothing without a selection, so it is safe to call in any mode.
        val box = selection ?: return

        // Consecutive misses drop the box only in WATCHING (after 45 frames); in other modes the
        // limit is Int.MAX_VALUE. Grace expiry sets the count to 38, leaving seven more misses.
        if (!detected.isValid) {
            missingInBoxFrames++
            val missDropLimit = if (appMode == AppMode.WATCHING) 45 else Int.MAX_VALUE
            if (missingInBoxFrames >= missDropLimit && appMode == AppMode.WATCHING) {
                selection = null
                cameraManager.setSelection(null)
                floatTracker.reset()
                alertManager.resetCooldown()
                trackingResult = null
                missingInBoxFrames = 0
                unselectedScanFailures = 0
                isManualSelection = false
                cameraManager.isFastPhase = true
                autoSelectMessage = "🔄 原浮漂已离开画面超过4.5秒，正在重新寻漂…"
                appMode = AppMode.IDLE
                cameraManager.requestAutoDetect()
            }
            return
        }
        missingInBoxFrames = 0
        
        // A large in-box background change suppresses recentring, so the box does not follow a
        // scene change.
        if (detected.backgroundDelta > 0.085f) return

        val scaleFactorX = 0.45f
        val cX = detected.centerX - 0.5f
        // Horizontal recentring only when the float centre is more than 0.16 from the crop centre.
        val needsRecenterX = kotlin.math.abs(cX) > 0.16f
        // WATCHING keeps a wider dead zone (top below 0.08 or above 0.85) than calibration
        // (0.16/0.72), to avoid moving the box during bite motion.
        val needsRecenterY = if (appMode == AppMode.WATCHING) {
            detected.topY < 0.08f || detected.topY > 0.85f
        } else {
            detected.topY < 0.16f || detected.topY > 0.72f
        }
        
        if (needsRecenterX || needsRecenterY) {
            val boxW = box.width.coerceAtLeast(0.08f)
            val boxH = box.height.coerceAtLeast(0.12f)
            // Example: cX 0.3 and boxW 0.2 give dx 0.027. topY 0.9 and boxH 0.3 give dy (0.66 ×
            // 0.3 × 0.42) ≈ 0.083, moving the box down.
            val rawDx = if (needsRecenterX) cX * boxW * scaleFactorX else 0f
            val rawDy = if (needsRecenterY) (detected.topY - 0.24f) * boxH * 0.42f else 0f

            // Clamping keeps the box fully inside left 0.08..0.92 and top 0.03..0.68, and keeps
            // its width and height; a box too wide or too tall for that range keeps its place on
            // that axis.
            val newLeft = if (0.92f - boxW < 0.08f) box.left else (box.left + rawDx).coerceIn(0.08f, 0.92f - boxW)
            val newTop = if (0.68f - boxH < 0.03f) box.top else (box.top + rawDy).coerceIn(0.03f, 0.68f - boxH)
            val stepDx = newLeft - box.left
            val stepDy = newTop - box.top
            // Moves under 0.002 in both axes are dropped, so tiny jitter does not reset the
            // baseline.
            if (kotlin.math.abs(stepDx) < 0.002f && kotlin.math.abs(stepDy) < 0.002f) return
            
            val movedRect = SelectionRect(
                left = newLeft, top = newTop,
                right = newLeft + boxW, bottom = newTop + boxH
            ).normalize()
            
            selection = movedRect
            cameraManager.setSelection(movedRect)
            // The shift is expressed as a fraction of box size because the tracker and baselines
            // work in crop-relative coordinates.
            val fracDyY = stepDy / boxH
            floatTracker.shiftTrackingWindow(stepDx / boxW, fracDyY)
            if (appMode == AppMode.CALIBRATING) {
                // Calibration samples already taken are shifted too, so the baseline stays
                // consistent.
                calibrationManager.onBoxShiftedDuringCalibration(movedRect, fracDyY)
            }
            
            val currentData = (calibrationState as? CalibrationState.Calibrated)?.data
            if (currentData != null) {
                // Moving the box down makes the float appear higher in the crop, so the baseline
                // top drops by the same fraction; it is clamped to 0.15..0.85.
                val updatedTopY = (currentData.baselineTopY - fracDyY).coerceIn(0.15f, 0.85f)
                calibrationManager.updateDynamicBaseline(movedRect, newBaselineTopY = updatedTopY)?.let {
                    calibrationState = it
                }
            }
        }
    }

    /** 裁剪帧分析回调 */
    private fun onCroppedFrame(bitmap: Bitmap) {
        // Per-frame order: detect, handle the lift companion, apply resume grace, detect a lift,
        // then dispatch by mode.
        croppedBitmap = bitmap

        val detected = floatTracker.detect(bitmap, isManualSelection)
        latestDetection = detected

        // While lifted, every frame gives the delayed companion line a chance to play.
        if (isRodLiftedNoFloat) {
            maybeSpeakRodLiftCompanion(false)
        }

        // Example with 26 grace frames: invalid frames return early until one is valid; if all
        // fail, missingInBoxFrames becomes 38, which immediately satisfies the lift test.
        if (resumeGraceFramesRemaining > 0) {
            resumeGraceFramesRemaining--
            if (detected.isValid) {
                resumeGraceFramesRemaining = 0
                missingInBoxFrames = 0
                sceneMismatchFrames = 0
                autoSelectMessage = null
            } else if (resumeGraceFramesRemaining == 0) {
                missingInBoxFrames = 38
            } else {
                return
            }
        }

        // The float reappearing ends the lift. The forced line skips the 5.5 s wait but still
        // respects the once-per-lift and 18 s limits.
        if (detected.isValid) {
            if (isRodLiftedNoFloat) {
                maybeSpeakRodLiftCompanion(true)
                isRodLiftedNoFloat = false
                cameraManager.enableWideFishScan = false
            }
        } else if (appMode == AppMode.WATCHING && missingInBoxFrames >= 14) {
            val now = SystemClock.elapsedRealtime()
            if (!isRodLiftedNoFloat) {
                isRodLiftedNoFloat = true
                rodLiftedStartMs = now
                // A bite signal within the last 9000 ms means a possible fish, so wide-frame fish
                // recognition is enabled for this lift.
                hadBiteBeforeLift = now - lastBiteSignalMs <= 9000L
                caughtFishDuringLift = false
                spokeLiftCompanion = false
                cameraManager.enableWideFishScan = hadBiteBeforeLift
                autoSelectMessage = if (hadBiteBeforeLift) {
                    "🐟 提竿离水：若已中鱼请举到摄像头前自动识鱼！"
                } else {
                    "🎯 提竿换饵/打频率中…"
                }
            } else if (now - rodLiftedStartMs >= 5500L) {
                maybeSpeakRodLiftCompanion(false)
            }
        }

        // Only CALIBRATING, WATCHING, SELECTED and CALIBRATED react to the detection; other modes
        // only keep the preview.
        when (appMode) {
            AppMode.CALIBRATING -> {
                updateDynamicBoxTracking(detected)
                // Box tracking runs before sampling, so a shift is applied to earlier samples
                // before the new sample is added.
                floatTracker.recordPreCalibrationObservation(detected)
                // ★ 采集校准样本（背景变化过大的帧不计为有效样本）
                val done = calibrationManager.addSample(
                    floatTopY         = detected.y,
                    colorRatio        = detected.redGreenRatio,
                    exposedHeight     = detected.exposedHeight,
                    isValid           = detected.isValid && detected.backgroundDelta <= 0.095f
                )
                // done with a non-Calibrated state means calibration failed.
                calibrationState = calibrationManager.state.value
                if (done) {
                    if (calibrationState is CalibrationState.Calibrated) {
                        // The background reference is taken from the frame that finished
                        // calibration.
                        calibratedBgLuma = detected.bgLuma
                        calibratedBgColorRatio = detected.bgColorRatio
                        sceneMismatchFrames = 0
                        edgeAlertStage = VoiceStage.NONE
                        // 校准完成后锁定对焦
                        selection?.let { cameraManager.lockFocusOnViewPoint(it.centerX, it.centerY) }
                        alertManager.resetCooldown()
                        // Fast phase ends only on successful calibration; every failure path turns
                        // it back on.
                        cameraManager.isFastPhase = false
                        appMode = AppMode.WATCHING
                    } else {
                        // A failed manual box asks the user to draw again, with auto scan off; a
                        // failed automatic box returns to IDLE and requests a new search.
                        if (isManualSelection) {
                            selection = null
                            cameraManager.setSelection(null)
                            cameraManager.autoScanWhenUnselected = false
                            cameraManager.isFastPhase = true
                            autoSelectMessage = "未看清浮漂，请重新框选或点按浮漂位置"
                            appMode = AppMode.SELECTING
                        } else {
                            selection = null
                            cameraManager.setSelection(null)
                            unselectedScanFailures = 0
                            cameraManager.isFastPhase = true
                            appMode = AppMode.IDLE
                            cameraManager.requestAutoDetect()
                        }
                    }
                }
            }

            AppMode.WATCHING -> {
                // The box is captured before box tracking can clear or move it this frame.
                val frozenBox = selection
                // ★ 后台重锁后的首个有效帧：重新记录背景与基线
                if (needsBaselineSnap && detected.isValid && frozenBox != null) {
                    // One-shot after a relock: background reference and baseline are set from the
                    // first valid frame.
                    needsBaselineSnap = false
                    calibratedBgLuma = detected.bgLuma
                    calibratedBgColorRatio = detected.bgColorRatio
                    calibrationManager.updateDynamicBaseline(frozenBox, detected.y, detected.redGreenRatio)?.let { calibrationState = it }
                }

                // Example: reference luma 0.50 and ratio 1.00, now 0.70 and 1.10, gives 0.20 +
                // 0.085 = 0.285, above 0.28, so a scene mismatch if the float is also missing.
                val bgChanged = if (calibratedBgLuma >= 0f) {
                    abs(detected.bgLuma - calibratedBgLuma) +
                        abs(detected.bgColorRatio - calibratedBgColorRatio) * 0.85f
                } else 0f

                val sceneMismatch =
                    !detected.isValid && (bgChanged > 0.28f || detected.backgroundDelta > 0.13f)

                if (sceneMismatch) {
                    sceneMismatchFrames++
                    if (sceneMismatchFrames >= 20) {
                        selection = null
                        cameraManager.setSelection(null)
                        floatTracker.reset()
                        alertManager.resetCooldown()
                        edgeAlertStage = VoiceStage.NONE
                        trackingResult = null
                        sceneMismatchFrames = 0
                        missingInBoxFrames = 0
                        unselectedScanFailures = 0
                        isManualSelection = false
                        cameraManager.isFastPhase = true
                        autoSelectMessage = "🔄 检测到画面已切换且原浮漂消失，正在重新识别浮漂…"
                        appMode = AppMode.IDLE
                        cameraManager.requestAutoDetect()
                        return
                    }
                } else {
                    // Any non-mismatch frame breaks the streak, even when the float is missing.
                    sceneMismatchFrames = 0
                    if (detected.isValid && calibratedBgLuma >= 0f) {
                        // 缓慢跟随背景光照变化
                        calibratedBgLuma = calibratedBgLuma * 0.96f + detected.bgLuma * 0.04f
                        calibratedBgColorRatio = calibratedBgColorRatio * 0.96f + detected.bgColorRatio * 0.04f
                    }
                }

                // Box tracking can drop the selection and switch to IDLE, hence the check that
                // follows.
                updateDynamicBoxTracking(detected)

                if (appMode != AppMode.WATCHING || selection == null) {
                    edgeAlertStage = VoiceStage.NONE
                    return
                }

                // Judging needs calibration data; without it the frame ends here.
                val calData = (calibrationState as? CalibrationState.Calibrated)?.data ?: return

                val result = floatTracker.computeState(
                    detected              = detected,
                    baselineTopY          = calData.baselineTopY,
                    naturalVariance       = calData.naturalVariance,
                    baselineColorRatio    = calData.baselineColorRatio,
                    baselineExposedHeight = calData.baselineExposedHeight,
                    nightModeEnabled      = userSettings.nightColorChangeEnabled,
                    sensitivityMultiplier = userSettings.sensitivity.multiplier,
                    antiWaveEnabled       = userSettings.antiWaveEnabled,
                    targetSpecies         = userSettings.targetSpecies,
                    selfLearningEnabled   = userSettings.selfLearningEnabled,
                    learningEngine        = learningEngine
                )
                // The tracker result is published before alert gating, so the UI sees it even when
                // no alert fires.
                trackingResult = result
                judgeCooldownSec = alertManager.cooldownRemainingSec()
                // A bite signal is any voice stage or probability of 38 or more; its time decides
                // whether a later lift is treated as a possible fish.
                if (detected.isValid &&
                    (result.voiceStage != VoiceStage.NONE || result.biteProbability >= 38)
                ) {
                    lastBiteSignalMs = SystemClock.elapsedRealtime()
                }

                // ★ 浮漂持续平稳时，逐步修正基线
                if (detected.isValid && result.voiceStage == VoiceStage.NONE && kotlin.math.abs(result.velocityY) < 0.005f) {
                    // After 35 calm frames: a gap above 0.055 rebases fully, otherwise blends 8%
                    // toward the live top, e.g. 0.40 and 0.45 give 0.404. The counter is not reset
                    // when blending.
                    calmFramesInBox++
                    if (calmFramesInBox >= 35 && selection != null) {
                        val gap = kotlin.math.abs(result.deltaFromBaseline)
                        if (gap > 0.055f) {
                            // 平稳但偏离基线较大：直接重设基线
                            selection?.let {
                                calibrationManager.updateDynamicBaseline(it, detected.y, detected.redGreenRatio)?.let { st -> calibrationState = st }
                            }
                            // After a full rebase, accumulated motion and the alert cooldown are
                            // cleared so the jump is not read as a bite.
                            floatTracker.clearMotionCounters()
                            alertManager.resetCooldown()
                            calmFramesInBox = 0
                        } else {
                            // 偏差较小：缓慢融合到基线
                            val blendedTopY = calData.baselineTopY * 0.92f + detected.y * 0.08f
                            selection?.let { s ->
                                calibrationManager.updateDynamicBaseline(s, newBaselineTopY = blendedTopY)?.let {
                                    calibrationState = it
                                }
                            }
                        }
                    }
                } else {
                    // Any motion, alert stage or invalid frame restarts the calm count.
                    calmFramesInBox = 0
                }

                // ★ 浮漂不在画面/场景切换/无法判定时，重置前端提示与冷却
                val liveInViewBox = detected.isValid
                    && missingInBoxFrames == 0
                    && sceneMismatchFrames == 0
                    && result.watchLevel != WatchLevel.UNABLE_TO_JUDGE

                // While the float is not reliably in view, the shown stage and the cooldown are
                // cleared so a stale alert cannot fire later.
                if (!liveInViewBox) {
                    edgeAlertStage = VoiceStage.NONE
                    alertManager.resetCooldown()
                } else {
                    // AlertManager returns the stage it actually announced, or null when the
                    // cooldown or gating suppressed it.
                    val now = SystemClock.elapsedRealtime()
                    // ★ 播报与冷却统一交由 AlertManager 处理
                    val stage = alertManager.onJudgedStage(
                        stage             = result.voiceStage,
                        isMuted           = isMuted,
                        vibrationEnabled  = userSettings.vibrationEnabled,
                        judgeIntervalMs   = userSettings.judgeIntervalSec * 1000L,
                        quietVoiceMode    = userSettings.quietVoiceMode,
                        isLeadPredicted   = result.isLeadPredicted,
                        styleName         = userSettings.voiceStyle
                    )
                    // Cooldown is re-read because onJudgedStage may have just started it.
                    judgeCooldownSec = alertManager.cooldownRemainingSec()

                    // An announced stage is shown and logged; otherwise the UI ladder and idle
                    // companion are updated.
                    when {
                        stage != null -> {
                            // ★ 触发播报时更新前端提示并记录事件
                            lastBiteOrCompanionMs = now
                            edgeAlertStage      = stage
                            // STRIKE_NOW stays visible for 3.8 s and other stages for 2.2 s, even
                            // if later frames return NONE.
                            edgeAlertHoldUntilMs = now + when (stage) {
                                VoiceStage.STRIKE_NOW -> 3800L
                                else -> 2200L
                            }
                            val reasonWithProb = "${stage.speechText} ${result.biteProbability}% · ${result.reason}"
                            // The event stores the tracker's feature vector so later feedback can
                            // train from it.
                            val newRec = eventLogManager.addEvent(
                                level           = result.watchLevel,
                                reason          = reasonWithProb,
                                deltaY          = result.deltaFromBaseline,
                                confidence      = result.confidence,
                                featureVector   = result.featureVector
                            )
                            eventLogs = eventLogManager.getAll()
                            // Keeps the strike event so the UI can offer video-training feedback
                            // on it.
                            if (stage == VoiceStage.STRIKE_NOW && userSettings.videoTrainingEnabled) recentPromptEvent = newRec
                        }
                        else -> {
                            // Idle companion: at least 240000 ms (four minutes) since the last
                            // alert, quote or catch, and only when the tracker shows no stage.
                            if (
                                userSettings.companionModeEnabled &&
                                result.voiceStage == VoiceStage.NONE &&
                                now - lastBiteOrCompanionMs >= 4 * 60_000L
                            ) {
                                lastBiteOrCompanionMs = now
                                val quote = alertManager.nextCompanionQuote(userSettings.voiceStyle)
                                companionQuoteNotice = quote
                                alertManager.playCompanionIdle(
                                    userSettings.voiceStyle,
                                    quote,
                                    isMuted
                                )
                            }
                            // 落到此分支说明：本帧未触发新播报（被冷却拦截或无提示）
                            if (!alertManager.isInJudgeCooldown()) {
                                // 不在冷却中：根据最新结果更新前端阶梯
                                when (result.voiceStage) {
                                    // Outside cooldown, unannounced stages still show briefly: 1.8
                                    // s for strike, 1.6 s for ready, 1.2 s for bite.
                                    VoiceStage.STRIKE_NOW -> {
                                        edgeAlertStage = VoiceStage.STRIKE_NOW
                                        edgeAlertHoldUntilMs = now + 1800L
                                    }
                                    VoiceStage.GET_READY -> {
                                        edgeAlertStage = VoiceStage.GET_READY
                                        edgeAlertHoldUntilMs = now + 1600L
                                    }
                                    VoiceStage.BITE_DETECTED -> {
                                        edgeAlertStage = VoiceStage.BITE_DETECTED
                                        edgeAlertHoldUntilMs = now + 1200L
                                    }
                                    else -> {
                                        // NONE only replaces a shown stage after its hold time, so
                                        // short gaps do not make the display flicker.
                                        if (now >= edgeAlertHoldUntilMs) {
                                            edgeAlertStage = VoiceStage.NONE
                                        }
                                    }
                                }
                            } else {
                                // ★ 冷却中：仅当保护时间已过才允许撤销
                                if (now >= edgeAlertHoldUntilMs) edgeAlertStage = VoiceStage.NONE
                            }
                        }
                    }
                }
            }
            // These modes only keep the box centred on the float; no calibration or judging
            // happens.
            AppMode.SELECTED, AppMode.CALIBRATED -> {
                updateDynamicBoxTracking(detected)
            }
            else -> {
            }
        }
    }

    /** 本次提竿期间是否已记录中鱼 */
    private var caughtFishDuringLift = false

    /** 上一次中鱼/咬钩 edge 信号时刻（提竿时判断是否“中鱼接鱼”） */
    private var lastBiteSignalMs = 0L

    /** 本次提竿是否发生在咬钩/中鱼之后（决定开不开宽视野双扫） */
    private var hadBiteBeforeLift = false

    /**
     * Wide scanning is switched on only during a lift that followed a bite signal; each frame is
     * checked for the target species.
     */
    private fun handleWideCameraFishFrame(wideBmp: Bitmap) {
        val result = fishKnowledgeBase.analyzeWideFrameForFish(
            wideBitmap = wideBmp,
            preferredSpecies = userSettings.targetSpecies
        )
        latestFishRecognition = result
        // The recognizer decides when a catch is confirmed; the catch is counted and cheered
        // automatically.
        if (result.triggerAutoCatchNow) {
            recordCatchAndCheer(
                species = result.species,
                subSpeciesName = result.subSpeciesName,
                isAutoRecognized = true
            )
        } else if (isRodLiftedNoFloat) {
            // Frames without a confirmed catch still let the delayed lift companion line play.
            maybeSpeakRodLiftCompanion(false)
        }
    }

    private fun maybeSpeakRodLiftCompanion(forceTriggerNow: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // Nothing happens once a catch was recorded for this lift. Unforced calls wait 5.5 s after
        // the lift began; the forced call when the float returns skips only this wait.
        if (caughtFishDuringLift || (!forceTriggerNow && now - rodLiftedStartMs < 5500L)) return
        // A lift after a bite signal with no recorded catch ends the current streak, persisted
        // whether or not a line plays.
        if (hadBiteBeforeLift && catchStats.streakCount > 0) {
            catchStats = catchStats.copy(streakCount = 0)
            settingsRepository.saveCatchStats(catchStats)
        }
        // Silent when the companion mode is off or a line was already spoken.
        if (!userSettings.companionModeEnabled || spokeLiftCompanion) return
        // At least 18 s between lift lines, whether forced or not.
        if (now - lastLiftCompanionMs < 18_000L) return
        spokeLiftCompanion = true
        lastLiftCompanionMs = now
        lastBiteOrCompanionMs = now
        // A lift after a bite signal with no recorded catch gets the comfort line.
        val quote = if (hadBiteBeforeLift) {
            // 咬钩后提竿但未记录中鱼 → 中断连钓，陪聊宽慰
            alertManager.nextEmptyHookComfortQuote(userSettings.voiceStyle)
        } else {
            // ★ 未咬钩提竿：播放打频率陪聊
            alertManager.nextCastingFrequencyQuote(userSettings.voiceStyle)
        }
        companionQuoteNotice = quote
        alertManager.playCompanionIdle(userSettings.voiceStyle, quote, isMuted)
    }

    /**
     * Counts a catch from auto recognition or the UI, updates streaks, cheers, trains the learning
     * engine and logs a confirmed strike event. It also blocks further lift companion lines.
     */
    fun recordCatchAndCheer(
        species: FishSpeciesProfile,
        subSpeciesName: String,
        isAutoRecognized: Boolean,
        extraNoticePrefix: String = ""
    ) {
        // Example: total 5, streak 2, max 4 become 6, 3 and 4; the maximum only rises when the new
        // streak exceeds it.
        val newTotal  = catchStats.totalCount + 1
        val newStreak = catchStats.streakCount + 1
        val newMax    = max(catchStats.maxStreak, newStreak)
        // A blank sub-species name falls back to the species short name.
        val fishName  = subSpeciesName.ifBlank { species.shortName }
        catchStats = catchStats.copy(
            totalCount   = newTotal,
            streakCount  = newStreak,
            maxStreak    = newMax,
            lastCatchSpecies = fishName
        )
        settingsRepository.saveCatchStats(catchStats)
        lastBiteOrCompanionMs = SystemClock.elapsedRealtime()
        // Marks the lift as successful, so maybeSpeakRodLiftCompanion stays silent and the streak
        // is not reset.
        caughtFishDuringLift = true
        spokeLiftCompanion = true

        val cheerText = userSettings.voiceStyle.buildStreakCatchSpeech(
            totalCount     = newTotal,
            streakCount    = newStreak,
            speciesName    = fishName,
            isAutoRecognized = isAutoRecognized
        )
        alertManager.playCatchCheer(
            styleName        = userSettings.voiceStyle,
            quote            = cheerText,
            streak           = newStreak,
            isMuted          = isMuted,
            vibrationEnabled = userSettings.vibrationEnabled
        )
        val tag = if (isAutoRecognized) "✨ 自动识鱼【${fishName}】+1！" else "🎉 第 $newTotal 尾入护！"
        companionQuoteNotice = "$extraNoticePrefix$tag$cheerText"

        // Features are rebuilt from recent motion, using the calibrated exposed height or 0.25
        // when uncalibrated.
        val features = floatTracker.extractRetrospectiveBiteFeature(
            true, calibrationState.let { (it as? CalibrationState.Calibrated)?.data?.baselineExposedHeight } ?: 0.25f
        )
        // A catch is positive training feedback for the learning engine under the recognized
        // species.
        learningEngine.recordFeedback(features, true, species)
        val reasonText = if (isAutoRecognized)
            "✨ 自动识鱼 +1 (今日第${newTotal}尾·${fishName}·${newStreak}连竿)"
        else
            "🐟 渔获 +1 (今日第${newTotal}尾·${fishName}·${newStreak}连竿)"
        // deltaY keeps the larger amplitude, negative for a sink. The new event is marked
        // VALID_BITE at once, and eventLogs takes the returned list.
        eventLogManager.addEvent(
            level = WatchLevel.STRIKE,
            reason = reasonText,
            deltaY = if (features.maxSinkAmp >= features.maxRiseAmp) -features.maxSinkAmp else features.maxRiseAmp,
            confidence = latestDetection?.confidence ?: 0.92f,
            featureVector = features
        ).also { event ->
            eventLogs = eventLogManager.updateFeedback(event.id, EventFeedback.VALID_BITE, fishName)
        }
        // Refreshed after recordFeedback so the UI shows the updated learning counts.
        learningSummary = learningEngine.getSummary()
    }

    // ── 生命周期 ─────────────────────────────────────────────────────────

    override fun onPause() {
        // Zoom and exposure are always saved; the box and baseline are restored on the next launch
        // only when marked locked here.
        super.onPause()
        val calData = (calibrationState as? CalibrationState.Calibrated)?.data
        // ★ 选区存在且处于监测/校准/已选/暂停等状态时，视为锁定状态保存
        val isLockedState = selection != null && 
            (appMode == AppMode.WATCHING || appMode == AppMode.CALIBRATING || appMode == AppMode.CALIBRATED || appMode == AppMode.SELECTED || appMode == AppMode.PAUSED)
            
        // onCreate resumes into WATCHING only when wasLockedOrWatching was true and a selection was saved.
        settingsRepository.saveLockedSession(
            zoomRatio = zoomRatio,
            exposureLevel = exposureLevel,
            selection = selection,
            calibrationData = calData,
            wasLockedOrWatching = isLockedState
        )
    }

    override fun onResume() {
        // Runs every time the activity returns; the permission can only turn on here, never off.
        super.onResume()
        val nowHasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        if (nowHasPermission && !hasCameraPermission) {
            hasCameraPermission = true
        }
        // Counters are cleared so frames missed while paused do not count toward a rod lift or
        // scene change.
        missingInBoxFrames = 0
        sceneMismatchFrames = 0
        if (selection != null) {
            // With a box, 24 grace frames let the float reappear before missing-frame logic runs,
            // and the camera gets back its zoom, exposure and crop.
            resumeGraceFramesRemaining = 24
            cameraManager.restoreHardwareStateOnResume(zoomRatio, exposureLevel, selection)
        } else if (zoomRatio > zoomProfile.minZoomRatio + 0.05f || exposureLevel != 0f) {
            // Without a box, hardware is restored only when zoom or exposure differs from the
            // defaults.
            cameraManager.restoreHardwareStateOnResume(zoomRatio, exposureLevel, null)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Camera and audio resources are released only after the activity is destroyed.
        cameraManager.release()
        alertManager.release()
    }
}
