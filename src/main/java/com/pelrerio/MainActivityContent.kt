package com.pelrerio

import android.os.SystemClock
import androidx.compose.runtime.Composable
import com.pelrerio.calibration.CalibrationState
import com.pelrerio.learning.BiteFeatureVector
import com.pelrerio.learning.FishSpeciesNeuralModel
import com.pelrerio.log.EventFeedback
import com.pelrerio.selection.AppMode
import com.pelrerio.tracker.VoiceStage
import com.pelrerio.tracker.WatchLevel
import com.pelrerio.ui.MainScreen

// 主界面：读取 Activity 状态，并把界面回调接到各管理器
internal class MainActivityContent(private val activity: MainActivity) {

    /**
     * Runs as a composable, so each recomposition reads the activity fields again and rebuilds
     * MainScreen with the callbacks below.
     */
    @Composable
    operator fun invoke() {
        // These locals are a snapshot for display only; the callbacks do not use them and read
        // activity fields directly when invoked, so a callback never acts on a value older than
        // the moment it runs.
        val appMode = activity.appMode
        val selection = activity.selection
        val autoSelectMessage = activity.autoSelectMessage
        val calibrationState = activity.calibrationState
        val croppedBitmap = activity.croppedBitmap
        val isMuted = activity.isMuted
        val latestDetection = activity.latestDetection
        val trackingResult = activity.trackingResult
        val userSettings = activity.userSettings
        val eventLogs = activity.eventLogs
        val learningSummary = activity.learningSummary
        val recentPromptEvent = activity.recentPromptEvent
        val videoTrainNotice = activity.videoTrainNotice
        val catchStats = activity.catchStats
        val companionQuoteNotice = activity.companionQuoteNotice
        val latestFishRecognition = activity.latestFishRecognition
        val fishKnowledgeSummary = activity.fishKnowledgeSummary
        val fishUserLearnedCount = activity.fishUserLearnedCount
        // The camera manager is passed as the same instance the callbacks drive, so the screen and
        // the callbacks share one camera state.
        MainScreen(
            cameraManager = activity.cameraManager,
            appMode = appMode,
            selection = selection,
            autoSelectMessage = autoSelectMessage,
            calibrationState = calibrationState,
            croppedBitmap = croppedBitmap,
            isMuted = isMuted,
            latestDetection = latestDetection,
            trackingResult = trackingResult,
            userSettings = userSettings,
            eventLogs = eventLogs,
            learningSummary = learningSummary,
            recentPromptEvent = recentPromptEvent,
            videoTrainNotice = videoTrainNotice,
            catchStats = catchStats,
            companionQuoteNotice = companionQuoteNotice,
            latestFishRecognition = latestFishRecognition,
            fishKnowledgeSummary = fishKnowledgeSummary,
            fishUserLearnedCount = fishUserLearnedCount,
            onLearnFishCrop = { cls: FishSpeciesNeuralModel.SpeciesClassInfo, alsoCatch: Boolean ->
                val f =
                    activity.fishKnowledgeBase.learnCurrentBoxAsClass(activity.croppedBitmap, cls)
                activity.fishKnowledgeSummary =
                    activity.fishKnowledgeBase.getKnowledgeSummaryText()
                activity.fishUserLearnedCount =
                    activity.fishKnowledgeBase.userLearnedCount
                if (alsoCatch) {
                    // The knowledge summary and learned count are refreshed before this call, so
                    // the screen shows the new sample even if the catch path fails; the prefix
                    // carries the learned trait into the catch notice, and false is passed the
                    // same way as the other manual catch calls.
                    activity.recordCatchAndCheer(
                        cls.profile,
                        cls.displayName,
                        false,
                        "📚 已录入【" + cls.displayName + "】知识库(" + f.describeTrait() + ") · "
                    )
                } else {
                    // Without alsoCatch the crop is only learned: catch statistics are left
                    // untouched and only a notice is shown.
                    activity.companionQuoteNotice =
                        "📚 已将当前鱼体特征录入【" + cls.displayName + "】知识库！"
                }
            },
            onManualCatch = {
                val fr = activity.latestFishRecognition
                val sp =
                    if (fr != null && fr.isFishPresent) fr.species else activity.userSettings.targetSpecies
                val sub =
                    if (fr != null && fr.isFishPresent) fr.subSpeciesName else activity.userSettings.targetSpecies.shortName
                activity.recordCatchAndCheer(sp, sub, false)
            },
            onUndoLastCatch = {
                if (activity.catchStats.totalCount > 0) {
                    // The totalCount > 0 guard keeps undo from running on an empty count, while
                    // the streak still needs coerceAtLeast because it may already be 0 after an
                    // unconfirmed reset; for example total 3, streak 0 becomes total 2, streak 0,
                    // and maxStreak and lastCatchSpecies stay as they were.
                    val next = activity.catchStats.copy(
                        totalCount = (activity.catchStats.totalCount - 1).coerceAtLeast(0),
                        streakCount = (activity.catchStats.streakCount - 1).coerceAtLeast(0)
                    )
                    // The activity field is set before saving, and both use the same next object,
                    // so the screen and the stored stats match.
                    activity.catchStats = next
                    activity.settingsRepository.saveCatchStats(next)
                }
            },
            onSelectVoicePack = { pack ->
                activity.alertManager.stopAllAudio()
                val next = activity.userSettings.copy(voiceStyle = pack)
                activity.userSettings = next
                activity.settingsRepository.save(next)
                activity.companionQuoteNotice =
                    "已切换配音：" + pack.subtitle + "（“" + pack.strikePreviewText + "”）"
                activity.alertManager.previewVoiceStage(
                    VoiceStage.STRIKE_NOW,
                    false,
                    pack
                )
            },
            onCompanionTap = {
                activity.lastBiteOrCompanionMs = SystemClock.elapsedRealtime()
                val q = activity.alertManager.nextCompanionQuote(activity.userSettings.voiceStyle)
                activity.companionQuoteNotice = q
                activity.alertManager.playCompanionIdle(
                    activity.userSettings.voiceStyle,
                    q,
                    activity.isMuted
                )
            },
            onCompanionDismiss = { activity.companionQuoteNotice = null },
            onReanalyzeFish = {
                val bmp = activity.croppedBitmap
                if (bmp != null && !bmp.isRecycled) {
                    // True only when a detection exists and reports valid; a null detection counts
                    // as no fish.
                    val fishPresent =
                        activity.latestDetection?.isValid == true
                    // A manual reanalysis always clears triggerAutoCatchNow, so re-running analysis
                    // on the current crop never marks an automatic catch.
                    activity.latestFishRecognition =
                        activity.fishKnowledgeBase.analyzeBoxForFish(
                            bmp, fishPresent, activity.userSettings.targetSpecies
                        ).copy(triggerAutoCatchNow = false)
                }
            },
            onResetSelection = {
                val reDetectAfter = activity.appMode == AppMode.SELECTING
                activity.selection = null
                activity.cameraManager.setSelection(null)
                activity.cameraManager.unlockFocus()
                activity.cameraManager.isFastPhase = true
                activity.unselectedScanFailures = 0
                activity.autoSearchSweepTicks = 0
                activity.verifyCandidateRect = null
                activity.verifyCandidateHits = 0
                activity.verifyCandidateMisses = 0
                activity.isManualSelection = false
                activity.isBackgroundRelock = false
                activity.isRodLiftedNoFloat = false
                activity.cameraManager.enableWideFishScan = false
                activity.fishKnowledgeBase.resetAutoCatchState()
                activity.edgeAlertStage = VoiceStage.NONE
                activity.alertManager.resetJudgeCycle()
                if (reDetectAfter) {
                    // Counts as human-assisted zoom only when zoom is more than 0.08 above the
                    // minimum, e.g. minimum 1.0 and zoom 1.1 gives true, zoom 1.05 gives false.
                    activity.isHumanAssistingZoom =
                        activity.zoomRatio > activity.zoomProfile.minZoomRatio + 0.08f
                    // reDetectAfter was taken before the resets above: pressing reset while
                    // already SELECTING switches back to automatic search, from any other mode it
                    // enters manual selection.
                    activity.cameraManager.autoScanWhenUnselected = true
                    activity.autoSelectMessage = "🔍 正在全画面自动寻漂…"
                    // The mode goes to IDLE before the detect request, so detection starts from
                    // the unselected state cleared above.
                    activity.appMode = AppMode.IDLE
                    activity.cameraManager.requestAutoDetect()
                } else {
                    // Manual selection always counts as human-assisted, and automatic scanning is
                    // switched off while waiting for the user to box or tap the float.
                    activity.isHumanAssistingZoom = true
                    activity.cameraManager.autoScanWhenUnselected = false
                    activity.autoSelectMessage =
                        "请用手指框选或点按浮漂位置（左下角可切回自动寻漂）"
                    // SELECTING is the state this callback checks next time to switch back to
                    // automatic search.
                    activity.appMode = AppMode.SELECTING
                }
            },
            onManualFloatSelected = { rect ->
                activity.applySelectionRect(rect, false)
            },
            onStartCalibration = {
                val sel = activity.selection
                if (sel != null) {
                    // Calibration needs a selection; without one nothing is reset and the mode
                    // stays as it is. Tracker history, alert judging, edge alerts, the last
                    // tracking result and auto-catch state are cleared so calibration does not
                    // start from data of an earlier float.
                    activity.floatTracker.reset()
                    activity.alertManager.resetJudgeCycle()
                    activity.edgeAlertStage = VoiceStage.NONE
                    activity.trackingResult = null
                    activity.isRodLiftedNoFloat = false
                    activity.cameraManager.enableWideFishScan = false
                    activity.fishKnowledgeBase.resetAutoCatchState()
                    activity.cameraManager.isFastPhase = true
                    // The mode is CALIBRATING before startCalibration gets the captured selection,
                    // so calibration starts under the new mode.
                    activity.appMode = AppMode.CALIBRATING
                    activity.calibrationManager.startCalibration(sel)
                }
            },
            onToggleWatching = {
                activity.appMode = when (activity.appMode) {
                    // Watching can start only from CALIBRATED or PAUSED; the alert cooldown is
                    // reset so the first movement after starting or resuming can alert at once.
                    AppMode.CALIBRATED, AppMode.PAUSED -> {
                        activity.alertManager.resetCooldown()
                        activity.cameraManager.isFastPhase = false
                        AppMode.WATCHING
                    }

                    // Pausing clears any edge alert stage so no stale alert stays on screen while
                    // paused.
                    AppMode.WATCHING -> {
                        activity.edgeAlertStage = VoiceStage.NONE
                        activity.cameraManager.isFastPhase = false
                        // The else branch returns the current mode, so toggling in IDLE, SELECTING
                        // or CALIBRATING changes nothing.
                        AppMode.PAUSED
                    }

                    else -> activity.appMode
                }
            },
            onToggleMute = { activity.isMuted = !activity.isMuted },
            onSaveSettings = { updated ->
                activity.userSettings = updated
                activity.settingsRepository.save(updated)
                activity.cameraManager.analysisIntervalMs =
                    if (updated.powerSaveEnabled) 180L else 70L
            },
            onPreviewVoicePack = { stage, style ->
                activity.alertManager.previewVoiceStage(
                    stage,
                    activity.userSettings.vibrationEnabled,
                    style
                )
            },
            onPreviewCompanionQuote = { style ->
                val q = activity.alertManager.nextCompanionQuote(style)
                activity.companionQuoteNotice = q
                activity.alertManager.playCompanionIdle(style, q, isMuted = false)
            },
            onFeedback = { recordId, feedback, speciesOverride ->
                val rec = activity.eventLogManager.getById(recordId)
                val sp = speciesOverride ?: activity.userSettings.targetSpecies
                val feedbackSubName =
                    if (feedback == EventFeedback.VALID_BITE) sp.shortName else ""
                activity.eventLogs = activity.eventLogManager.updateFeedback(
                    recordId,
                    feedback,
                    feedbackSubName
                )
                if (feedback == EventFeedback.VALID_BITE) {
                    // A confirmed bite raises total and streak by one and keeps maxStreak as the
                    // larger value, e.g. total 4, streak 2, maxStreak 5 becomes 5, 3, 5.
                    val newTotal = activity.catchStats.totalCount + 1
                    val newStreak = activity.catchStats.streakCount + 1
                    val next = activity.catchStats.copy(
                        totalCount = newTotal,
                        streakCount = newStreak,
                        maxStreak = maxOf(activity.catchStats.maxStreak, newStreak),
                        lastCatchSpecies = sp.shortName
                    )
                    // Stats are set and saved before the cheer, so the speech and the notice use
                    // counts already stored.
                    activity.catchStats = next
                    activity.settingsRepository.saveCatchStats(next)
                    val speech =
                        activity.userSettings.voiceStyle.buildStreakCatchSpeech(
                            newTotal,
                            newStreak,
                            sp.shortName,
                            false
                        )
                    // The cheer gets the new streak and the current mute and vibration settings.
                    activity.alertManager.playCatchCheer(
                        activity.userSettings.voiceStyle,
                        speech,
                        newStreak,
                        activity.isMuted,
                        activity.userSettings.vibrationEnabled
                    )
                    // The notice repeats the generated speech after the new total.
                    activity.companionQuoteNotice = "🎉 第 " + newTotal + " 尾入护！" + speech
                } else if (feedback == EventFeedback.UNCONFIRMED) {
                    // An unconfirmed event only resets the streak; total and maxStreak are kept. A
                    // false alarm changes no stats and only reaches the learning step.
                    val next = activity.catchStats.copy(streakCount = 0)
                    activity.catchStats = next
                    activity.settingsRepository.saveCatchStats(next)
                }
                if (feedback == EventFeedback.VALID_BITE || feedback == EventFeedback.FALSE_ALARM) {
                    // 记录没有特征向量时，按位移和原因文字粗略重建一份
                    val fv =
                        rec?.featureVector ?: rec?.let { r ->
                            BiteFeatureVector(
                                maxSinkAmp = if (r.deltaY < 0f) -r.deltaY else 0f,
                                maxRiseAmp = if (r.deltaY > 0f) r.deltaY else 0f,
                                peakVelocityY = if (r.reason.contains("顿")) {
                                    -0.032f
                                } else if (r.deltaY < 0f) {
                                    -0.018f
                                } else {
                                    // Example: deltaY -0.05 with none of the keywords in the
                                    // reason gives maxSinkAmp 0.05, maxRiseAmp 0, peakVelocityY
                                    // -0.018, preBiteJitter 0.006 and maxDriftX 0.020;
                                    // sustainRatio is always 0.45. When getById finds no
                                    // record, fv is null.
                                    0.018f
                                },
                                sustainRatio = 0.45f,
                                preBiteJitter = if (r.reason.contains("点动")) 0.015f else 0.006f,
                                maxDriftX = if (r.reason.contains("横")) 0.18f else 0.020f
                            )
                        }
                    // Only VALID_BITE and FALSE_ALARM reach the learning engine, as a positive or
                    // negative sample for sp, which is the override species when given and the
                    // target species otherwise.
                    activity.learningEngine.recordFeedback(
                        fv,
                        feedback == EventFeedback.VALID_BITE,
                        sp
                    )
                    // The summary is read after recording so it includes this sample.
                    activity.learningSummary = activity.learningEngine.getSummary()
                }
                if (activity.recentPromptEvent?.id == recordId) {
                    // The prompt is cleared only when it belongs to the record just answered; a
                    // prompt for another event stays.
                    activity.recentPromptEvent = null
                }
            },
            onLearnLastVideoBite = {
                val cal =
                    (activity.calibrationState as? CalibrationState.Calibrated)?.data
                val fv = activity.floatTracker.extractRetrospectiveBiteFeature(
                    true,
                    cal?.baselineExposedHeight ?: 0.25f
                )
                activity.learningEngine.recordFeedback(
                    fv,
                    isPositive = true,
                    activity.userSettings.targetSpecies
                )
                val shape = fv.describePattern()
                val deltaV =
                    if (fv.maxSinkAmp >= fv.maxRiseAmp) -fv.maxSinkAmp else fv.maxRiseAmp
                val rec = activity.eventLogManager.addEvent(
                    level = WatchLevel.STRIKE,
                    reason = "🎓 视频/直播回溯训练 · 提竿前4秒「" + shape + "」",
                    deltaY = deltaV,
                    confidence = activity.latestDetection?.confidence ?: 0.9f,
                    featureVector = fv
                )
                activity.eventLogs = activity.eventLogManager.updateFeedback(
                    rec.id,
                    EventFeedback.VALID_BITE,
                    activity.userSettings.targetSpecies.shortName
                )
                activity.learningSummary = activity.learningEngine.getSummary()
                activity.videoTrainNotice =
                    "✅ 已学提竿前4秒「" + shape + "」(正样本" + activity.learningSummary.totalPositiveBites + "组)"
            },
            onMarkVideoFalseAlarm = {
                val cal =
                    (activity.calibrationState as? CalibrationState.Calibrated)?.data
                val fv = activity.floatTracker.extractRetrospectiveBiteFeature(
                    false,
                    cal?.baselineExposedHeight ?: 0.25f
                )
                activity.learningEngine.recordFeedback(
                    fv,
                    isPositive = false,
                    activity.userSettings.targetSpecies
                )
                val rec = activity.eventLogManager.addEvent(
                    level = WatchLevel.ATTENTION,
                    reason = "🌊 视频/直播训练 · 标记前3秒为假口/风浪",
                    deltaY = activity.trackingResult?.deltaFromBaseline ?: 0f,
                    confidence = activity.latestDetection?.confidence ?: 0.85f,
                    featureVector = fv
                )
                activity.eventLogs = activity.eventLogManager.updateFeedback(
                    rec.id,
                    EventFeedback.FALSE_ALARM,
                    ""
                )
                activity.learningSummary = activity.learningEngine.getSummary()
                activity.videoTrainNotice =
                    "🛡️ 已学习过滤刚才的假口/风浪波形(防误报库" + activity.learningSummary.totalFalseAlarms + "组)"
            },
            onRestoreBuiltinTraining = {
                activity.learningEngine.resetLearning()
                activity.learningSummary = activity.learningEngine.getSummary()
                activity.videoTrainNotice = "已恢复默认8组中鱼视频预训练库"
            },
            onDismissPrompt = { activity.recentPromptEvent = null },
            onDismissVideoTrainNotice = { activity.videoTrainNotice = null },
            onResetJudgeCooldown = {
                if (activity.judgeCooldownSec > 0) {
                    // The judge cycle is reset only while a cooldown is running; with the cooldown
                    // at 0 this callback does nothing.
                    activity.alertManager.resetJudgeCycle()
                    // Setting the cooldown to 0 right after the reset keeps the displayed
                    // countdown in step with the judge cycle.
                    activity.judgeCooldownSec = 0
                }
            },
            onClearLogs = {
                activity.eventLogs = activity.eventLogManager.clearAll()
                activity.recentPromptEvent = null
            },
            onZoomChange = { newVal ->
                val constrained = newVal.coerceIn(
                    activity.zoomProfile.minZoomRatio,
                    activity.zoomProfile.maxUsableZoomRatio
                )
                activity.zoomRatio = constrained
                activity.cameraManager.targetZoomRatio = constrained
                activity.cameraManager.cameraControls.zoomRatio = constrained
                if (activity.selection == null || activity.appMode == AppMode.IDLE || activity.appMode == AppMode.SELECTING) {
                    // The zoom above is clamped to the profile range before use, e.g. with range
                    // 1.0 to 10.0 a request of 15.0 becomes 10.0. Without a locked float, or in
                    // IDLE or SELECTING, a zoom change restarts automatic search at the new zoom.
                    activity.isHumanAssistingZoom = true
                    activity.unselectedScanFailures = 0
                    activity.cameraManager.autoScanWhenUnselected = true
                    activity.cameraManager.isFastPhase = true
                    activity.autoSelectMessage = "🔍 正在按当前变焦自动寻漂…"
                    // Zooming during manual SELECTING also leaves it for IDLE, so the next
                    // detection runs at the new zoom.
                    activity.appMode = AppMode.IDLE
                    activity.cameraManager.requestAutoDetect()
                }
            },
            onExposureChange = { newLevel ->
                activity.exposureLevel = newLevel
                activity.cameraManager.targetExposureLevel = newLevel
                val controlsHwCam = activity.cameraManager.cameraControls
                val expRange = controlsHwCam.exposureCompensationRange
                controlsHwCam.exposureCompensation = if (newLevel >= 0) {
                    (newLevel * expRange.endInclusive.toFloat()).toInt()
                } else {
                    (-newLevel * expRange.start.toFloat()).toInt()
                }
                if (activity.selection == null || activity.appMode == AppMode.IDLE || activity.appMode == AppMode.SELECTING) {
                    // The compensation set above scales the level against the matching end of the
                    // device range, e.g. range -12 to 12: level 0.5 gives 6 and -0.5 gives -6.
                    // Without a locked float, or in IDLE or SELECTING, the failure counter is
                    // cleared and detection is requested again.
                    activity.unselectedScanFailures = 0
                    // Unlike a zoom change, this keeps the current mode and message and only asks
                    // for a fresh detection.
                    activity.cameraManager.requestAutoDetect()
                }
            },
            onTapFocus = { pv, x, y ->
                activity.cameraManager.cameraControls.triggerFocusAndMetering(pv, x, y)
            },
            currentZoom = activity.zoomRatio,
            zoomProfile = activity.zoomProfile,
            currentExposure = activity.exposureLevel,
            edgeAlertStage = activity.edgeAlertStage,
            judgeCooldownSec = activity.judgeCooldownSec
        )
    }
}
