package com.pelrerio.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.util.Size
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.pelrerio.selection.SelectionRect
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * CameraX相机管理器
 * 
 * 支持:
 *   1. 预览显示
 *   2. 鱼竿区域裁剪帧回调
 *   3. 手动/自动鱼竿区域框选回调
 *   4. 手动框选模式：对焦/测光锁定在框选区域
 */
class CameraManager(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner
) {
    companion object {
        private const val TAG = "CameraManager"
        // 默认扫描间隔：70ms（约 14fps）
        private const val DEFAULT_ANALYSIS_INTERVAL_MS = 70L
        /**
         * In the fast phase the effective interval is min(analysisIntervalMs, 55), so with the
         * default 70 ms frames are taken every 55 ms.
         */
        private const val FAST_ANALYSIS_INTERVAL_MS = 55L

        /**
         * Normalized view region (left, top, right, bottom) cropped for auto-detect; it is passed
         * unchanged to onAutoDetectFrame as the second argument.
         */
        val AUTO_DETECT_SEARCH_REGION = SelectionRect(0.08f, 0.08f, 0.92f, 0.73f)
    }

    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var boundPreviewView: PreviewView? = null
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    /**
     * Reusable ARGB_8888 bitmap filled by copyToBuffer; only the analysis thread touches it, and
     * it is replaced whenever the frame size changes.
     */
    private var frameBuffer: Bitmap? = null

    /** 当前用户手动框选（视图 0~1）；无框选=null */
    @Volatile private var currentSelection: SelectionRect? = null

    /** 是否需要在下一帧执行自动场景检测（野抛模式） */
    @Volatile private var pendingAutoDetect = false

    /** 视图尺寸 */
    @Volatile private var viewWidth = 0
    /**
     * Set from the UI through setViewSize; while either is 0, processFrame stops after the size
     * check and produces no bitmaps.
     */
    @Volatile private var viewHeight = 0

    /** 裁剪帧回调 */
    var onCroppedFrame: ((Bitmap) -> Unit)? = null

    /** 自动检测帧回调：传入搜索区域截图及其视图区域 */
    var onAutoDetectFrame: ((Bitmap, SelectionRect) -> Unit)? = null

    /** 浮漂细节补帧回调：低频扫描更大区域 */
    var onWideFishFrame: ((Bitmap) -> Unit)? = null

    /** 分析帧（正向）尺寸变化回调 */
    var onAnalysisSizeChanged: ((Size) -> Unit)? = null
    /**
     * Read and written only on the analysis thread, so each upright size change is reported once.
     */
    private var lastAnalysisSize = Size(0, 0)

    /**
     * 是否启用自动扫描（未框选时定期扫描画面找鱼竿）。
     * 默认 true：野抛/未框选模式；手动框选后可关闭。
     */
    @Volatile var autoScanWhenUnselected: Boolean = true

    /** 是否额外扫描浮漂细节区 */
    @Volatile var enableWideFishScan: Boolean = false

    /** 当前扫描间隔（毫秒），可由外部动态调整 */
    var analysisIntervalMs: Long = DEFAULT_ANALYSIS_INTERVAL_MS

    /** 是否处于快速阶段：扫描间隔不超过 55ms */
    @Volatile var isFastPhase: Boolean = true

    /**
     * Timestamps compared against System.currentTimeMillis() in processFrame to throttle the main
     * pass (analysisIntervalMs), auto scans (110 ms) and wide scans (240 ms) independently.
     */
    @Volatile private var lastProcessedMs = 0L
    @Volatile private var lastAutoScanMs: Long = 0L
    @Volatile private var lastWideFishScanMs: Long = 0L

    /**
     * Builds a new CameraControls wrapper around the current camera on every access, so it always
     * reflects the latest bind or a null camera after stop.
     */
    val cameraControls: CameraControls
        get() = CameraControls(camera)

    /** 当前机型变焦/曝光能力（开机与 ZoomState 变化时刷新） */
    var zoomProfile: DeviceZoomProfile = DeviceZoomProfile()
        /**
         * Written only by refreshZoomProfile.
         */
        private set

    /**
     * Invoked from refreshZoomProfile only when the rebuilt profile differs from the previous one.
     */
    var onZoomProfileReady: ((DeviceZoomProfile) -> Unit)? = null

    /**
     * 用户期望的变焦倍数，绑定相机后及恢复时下发到硬件。
     */
    @Volatile
    var targetZoomRatio: Float = 1f

    /** 目标曝光 [-1,1]，映射到硬件曝光补偿范围 */
    @Volatile
    var targetExposureLevel: Float = 0f

    /** 恢复后首个分析帧需补推一次变焦与曝光 */
    @Volatile
    private var needsHardwareRestoreOnFirstFrame = false

    /**
     * 恢复时：立即并在 180ms、480ms 后再次下发变焦与曝光，最后锁定框选中心对焦。
     */
    fun restoreHardwareStateOnResume(
        zoomRatio: Float,
        exposure: Float,
        lockedSelection: SelectionRect?
    ) {
        // Only the lower bound is enforced here; the upper bound is applied later in
        // applyHardwareZoomAndExposure against the hardware maximum. A null lockedSelection keeps
        // the existing selection.
        targetZoomRatio = zoomRatio.coerceAtLeast(zoomProfile.minZoomRatio)
        targetExposureLevel = exposure.coerceIn(-1f, 1f)
        if (lockedSelection != null) {
            currentSelection = lockedSelection
        }
        // Makes the next analysis frame that reaches the zoom check post one more zoom/exposure
        // push, covering the case where the camera becomes ready after these delayed posts.
        needsHardwareRestoreOnFirstFrame = true
        applyHardwareZoomAndExposure()
        mainHandler.postDelayed({ applyHardwareZoomAndExposure() }, 180)
        mainHandler.postDelayed({
            applyHardwareZoomAndExposure()
            currentSelection?.let { sel ->
                lockFocusOnViewPoint(sel.centerX, sel.centerY)
            }
        }, 480)
    }

    /**
     * Pushes targetZoomRatio and targetExposureLevel to the bound camera; does nothing when no
     * camera is bound, and logs any exception instead of throwing.
     */
    private fun applyHardwareZoomAndExposure() {
        val cam = camera ?: return
        try {
            val cc = CameraControls(cam)
            cc.zoomRatio = targetZoomRatio.coerceIn(cc.minZoomRatio, cc.maxZoomRatio)
            val range = cc.exposureCompensationRange
            // Positive levels scale the upper end of the range and negative levels the lower end,
            // e.g. range -12..12 with level 0.5 gives 6 and level -0.5 gives 0.5 * -12 = -6; toInt
            // truncates toward zero.
            val target = if (targetExposureLevel >= 0f) {
                (targetExposureLevel * range.endInclusive).toInt()
            } else {
                (-targetExposureLevel * range.start).toInt()
            }
            cc.exposureCompensation = target
        } catch (e: Exception) {
            android.util.Log.w(TAG, "恢复变焦/曝光失败", e)
        }
    }

    /**
     * Created with the main looper, so every callback and hardware call posted through it runs on
     * the UI thread even when posted from the analysis executor.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setSelection(rect: SelectionRect?) { currentSelection = rect }
    fun requestAutoDetect() { pendingAutoDetect = true }
    fun setViewSize(width: Int, height: Int) { viewWidth = width; viewHeight = height }

    /**
     * Binding happens asynchronously once the provider future completes; the listener runs on the
     * main executor, so camera and cameraProvider are assigned on the UI thread.
     */
    fun startCamera(previewView: PreviewView) {
        boundPreviewView = previewView
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            val previewResolution = ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                .build()
            // The analysis stream asks for 4:3 near 1920x1440, falling back to the closest higher
            // and then lower size; the preview only constrains the aspect ratio.
            val resolutionSelector = ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                .setResolutionStrategy(
                    ResolutionStrategy(
                        android.util.Size(1920, 1440),
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                    )
                )
                .build()

            val preview = Preview.Builder()
                .setResolutionSelector(previewResolution)
                .build()
                .also { it.setSurfaceProvider(previewView.surfaceProvider) }

            // RGBA_8888 output gives a single 4-byte-per-pixel plane, which is what the fast path
            // in copyToBuffer checks for; KEEP_ONLY_LATEST drops frames that arrive while
            // processFrame is busy.
            val imageAnalysis = ImageAnalysis.Builder()
                .setResolutionSelector(resolutionSelector)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                .build()
                .also { analysis ->
                    analysis.setAnalyzer(analysisExecutor) { imageProxy ->
                        processFrame(imageProxy)
                    }
                }

            try {
                // Clears any earlier binding so calling startCamera again rebinds instead of
                // adding use cases.
                cameraProvider?.unbindAll()
                val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
                cameraProvider?.bindToLifecycle(
                    lifecycleOwner, cameraSelector, preview, imageAnalysis
                )?.also { boundCam ->
                    camera = boundCam
                    refreshZoomProfile(boundCam)
                    // Every zoom state change rebuilds the profile; refreshZoomProfile ignores
                    // rebuilds equal to the current profile. An observer from an earlier start
                    // is removed first, so only one stays.
                    boundCam.cameraInfo.zoomState.removeObservers(lifecycleOwner)
                    boundCam.cameraInfo.zoomState.observe(lifecycleOwner) {
                        refreshZoomProfile(boundCam)
                    }
                    applyHardwareZoomAndExposure()
                    // With an existing selection, zoom/exposure is pushed again after 220 ms and
                    // focus/metering is locked on the selection centre.
                    currentSelection?.let { sel ->
                        mainHandler.postDelayed({
                            applyHardwareZoomAndExposure()
                            lockFocusOnViewPoint(sel.centerX, sel.centerY)
                        }, 220)
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "相机绑定失败", e)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    private fun refreshZoomProfile(cam: Camera) {
        val profile = DeviceZoomDetector.buildProfile(context, cam)
        if (profile != zoomProfile) {
            zoomProfile = profile
            // Keeps the requested zoom within the new profile, e.g. a target of 10 with
            // maxUsableZoomRatio 5 becomes 5.
            targetZoomRatio = targetZoomRatio.coerceIn(
                profile.minZoomRatio,
                profile.maxUsableZoomRatio
            )
            onZoomProfileReady?.invoke(profile)
        }
    }

    /**
     * Clearing camera makes applyHardwareZoomAndExposure return early until the next bind.
     */
    fun stopCamera() { cameraProvider?.unbindAll(); camera = null }

    /**
     * Runs on analysisExecutor for every delivered frame; all early returns still reach the
     * finally block, which closes the ImageProxy so CameraX can deliver the next frame.
     */
    private fun processFrame(imageProxy: ImageProxy) {
        try {
            // Captured once so a requestAutoDetect arriving mid-frame is not cleared without being
            // served; a pending request also bypasses the interval throttle.
            val doAutoDetect = pendingAutoDetect
            val now = System.currentTimeMillis()
            val scanInterval = if (isFastPhase) minOf(analysisIntervalMs, FAST_ANALYSIS_INTERVAL_MS) else analysisIntervalMs
            if (!doAutoDetect && now - lastProcessedMs < scanInterval) return
            lastProcessedMs = now

            val rotation = imageProxy.imageInfo.rotationDegrees
            val rawW = imageProxy.width
            val rawH = imageProxy.height
            // For 90/270 degree rotation width and height swap, e.g. raw 1920x1440 at 90 degrees
            // gives an upright 1440x1920.
            val uprightW = if (rotation == 90 || rotation == 270) rawH else rawW
            val uprightH = if (rotation == 90 || rotation == 270) rawW else rawH

            val curSize = Size(uprightW, uprightH)
            if (curSize != lastAnalysisSize) {
                lastAnalysisSize = curSize
                // The size is reported before the view-size check, so listeners learn the frame
                // size even before the view is measured.
                mainHandler.post { onAnalysisSizeChanged?.invoke(curSize) }
            }

            val vw = viewWidth; val vh = viewHeight
            if (vw <= 0 || vh <= 0) return

            // 恢复后首帧，或实际变焦偏离目标时：补推变焦/曝光并锁定框选中心对焦
            if (needsHardwareRestoreOnFirstFrame ||
                (
                    targetZoomRatio > 1.04f &&
                        abs(cameraControls.currentZoomRatio - targetZoomRatio.coerceAtMost(cameraControls.maxZoomRatio)) > 0.08f
                    )
            ) {
                // Cleared before posting so only one restore is queued; the drift check only
                // applies above 1.04x and caps the target at the hardware maximum, e.g. target 2.0
                // with actual 1.9 differs by 0.1 > 0.08 and re-pushes, which repeats on later
                // frames while the drift persists.
                needsHardwareRestoreOnFirstFrame = false
                mainHandler.post {
                    applyHardwareZoomAndExposure()
                    currentSelection?.let { sel ->
                        lockFocusOnViewPoint(sel.centerX, sel.centerY)
                    }
                }
            }

            // Without a selection and with auto scanning on, detection runs at most every 110 ms;
            // an explicit request runs regardless of selection.
            val shouldAutoDetect = doAutoDetect ||
                (autoScanWhenUnselected && currentSelection == null &&
                    now - lastAutoScanMs >= 110L)
            if (shouldAutoDetect) {
                pendingAutoDetect = false
                lastAutoScanMs = now
                val searchView = AUTO_DETECT_SEARCH_REGION
                val searchUprightRect = CoordinateTransformer.viewSelectionToFrameRect(
                    searchView, vw, vh, uprightW, uprightH
                )
                // Skips regions of 8 px or less on either side to avoid degenerate crops.
                if (searchUprightRect.width() > 8 && searchUprightRect.height() > 8) {
                    val searchRawRect = CoordinateTransformer.uprightToRaw(
                        searchUprightRect, rotation, rawW, rawH
                    )
                    val frameBmp = copyToBuffer(imageProxy)
                    // Caps the long edge of the crop before rotation at 480 px, e.g. a 960-px edge
                    // gives scale 0.5; smaller crops keep scale 1 and no scale is added.
                    val searchPreScale = maxOf(searchRawRect.width(), searchRawRect.height())
                        .coerceAtLeast(1)
                        .let { longEdge -> if (longEdge > 480) 480f / longEdge else 1f }
                    // Scaling is applied first and rotation second, so the resulting bitmap is
                    // both reduced and upright in one createBitmap call.
                    val searchMatrix = Matrix().apply {
                        if (searchPreScale < 0.99f) postScale(searchPreScale, searchPreScale)
                        if (rotation != 0) postRotate(rotation.toFloat())
                    }
                    val searchBmp = Bitmap.createBitmap(
                        frameBmp, searchRawRect.left, searchRawRect.top,
                        searchRawRect.width(), searchRawRect.height(), searchMatrix, true
                    )
                    mainHandler.post { onAutoDetectFrame?.invoke(searchBmp, searchView) }
                }
            }

            // Runs at most every 240 ms and only when a listener is set, so no copy is made
            // without a consumer.
            if (enableWideFishScan && onWideFishFrame != null && now - lastWideFishScanMs >= 240L) {
                lastWideFishScanMs = now
                val wideFishView = SelectionRect(0.14f, 0.14f, 0.86f, 0.72f)
                val wideFishUprightRect = CoordinateTransformer.viewSelectionToFrameRect(
                    wideFishView, vw, vh, uprightW, uprightH
                )
                if (wideFishUprightRect.width() > 16 && wideFishUprightRect.height() > 16) {
                    val wideFishRawRect = CoordinateTransformer.uprightToRaw(
                        wideFishUprightRect, rotation, rawW, rawH
                    )
                    // Each pass calls copyToBuffer again, refilling the same shared buffer from
                    // the same frame before cropping.
                    val frameBmp = copyToBuffer(imageProxy)
                    val wideFishPreScale = maxOf(wideFishRawRect.width(), wideFishRawRect.height())
                        .coerceAtLeast(1)
                        .let { longEdge -> if (longEdge > 320) 320f / longEdge else 1f }
                    val wideFishMatrix = Matrix().apply {
                        if (wideFishPreScale < 0.99f) postScale(wideFishPreScale, wideFishPreScale)
                        if (rotation != 0) postRotate(rotation.toFloat())
                    }
                    // The wide crop is capped at 320 px and created without filtering.
                    val wideFishBmp = Bitmap.createBitmap(
                        frameBmp, wideFishRawRect.left, wideFishRawRect.top,
                        wideFishRawRect.width(), wideFishRawRect.height(), wideFishMatrix, false
                    )
                    mainHandler.post { onWideFishFrame?.invoke(wideFishBmp) }
                }
            }

            // The manual crop runs last and is skipped when there is no selection.
            val sel = currentSelection ?: return
            val uprightRect = CoordinateTransformer.viewSelectionToFrameRect(
                sel, vw, vh, uprightW, uprightH
            )
            if (uprightRect.width() <= 1 || uprightRect.height() <= 1) return
            val rawRect = CoordinateTransformer.uprightToRaw(uprightRect, rotation, rawW, rawH)
            val frameBmp = copyToBuffer(imageProxy)
            val cropPreScale = maxOf(rawRect.width(), rawRect.height())
                .coerceAtLeast(1)
                .let { longEdge -> if (longEdge > 360) 360f / longEdge else 1f }
            val matrix = Matrix().apply {
                if (cropPreScale < 0.99f) postScale(cropPreScale, cropPreScale)
                if (rotation != 0) postRotate(rotation.toFloat())
            }
            // Filtering is enabled only when the crop is being shrunk below 360 px on its long
            // edge.
            val cropped = Bitmap.createBitmap(
                frameBmp, rawRect.left, rawRect.top, rawRect.width(), rawRect.height(),
                matrix, cropPreScale < 0.99f
            )
            mainHandler.post { onCroppedFrame?.invoke(cropped) }

        } catch (e: Exception) {
            android.util.Log.w(TAG, "分析帧处理失败", e)
        } finally {
            imageProxy.close()
        }
    }

    /**
     * Returns the shared frameBuffer when plane 0 has 4-byte pixels and rows without padding, so
     * the bytes map directly onto the bitmap; otherwise falls back to ImageProxy.toBitmap, which
     * returns a separate bitmap.
     */
    private fun copyToBuffer(imageProxy: ImageProxy): Bitmap {
        val planes = imageProxy.planes
        val buffer = planes[0].buffer
        val w = imageProxy.width; val h = imageProxy.height
        if (planes[0].pixelStride == 4 && planes[0].rowStride == w * 4) {
            val existing = frameBuffer
            val bmp = if (existing == null || existing.width != w || existing.height != h) {
                Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { frameBuffer = it }
            } else existing
            // rewind resets the buffer position, which an earlier copy of the same frame has
            // already advanced.
            buffer.rewind(); bmp.copyPixelsFromBuffer(buffer); return bmp
        }
        return imageProxy.toBitmap()
    }

    /** 触发单击对焦与测光，归一化视图坐标 [normX,normY] 换算到 PreviewView 像素，已钳制在边内。 */
    fun triggerFocusOnViewPoint(normX: Float, normY: Float) {
        val pv = boundPreviewView ?: return
        // Falls back to the size from setViewSize when the PreviewView has not been laid out yet.
        val w = pv.width.takeIf { it > 0 } ?: viewWidth
        val h = pv.height.takeIf { it > 0 } ?: viewHeight
        if (w <= 0 || h <= 0) return
        val pad = 0.02f
        // Clamping to [0.02, 0.98] keeps the point inside the view, e.g. normX 1.0 with width 1080
        // gives 0.98 * 1080 = 1058.4 px.
        val ax = (normX.coerceIn(pad, 1f - pad)) * w
        val ay = (normY.coerceIn(pad, 1f - pad)) * h
        try {
            cameraControls.triggerFocusAndMetering(pv, ax, ay)
        } catch (e: Exception) {
            android.util.Log.w(TAG, "触发对焦失败", e)
        }
    }

    /** 取消对焦锁定 */
    fun unlockFocus() {
        // Any failure while unlocking is swallowed.
        try {
            cameraControls.unlockFocus()
        } catch (e: Exception) {
            /* ignore */
        }
    }

    /**
     * 鱼竿区域锁定对焦与测光。
     * 视图坐标转到预览像素，并钳制在边内。
     */
    fun lockFocusOnViewPoint(normX: Float, normY: Float) {
        // Same coordinate handling as triggerFocusOnViewPoint, but calls lockFocusAndExposure so
        // focus and metering stay on the point.
        val pv = boundPreviewView ?: return
        val w = pv.width.takeIf { it > 0 } ?: viewWidth
        val h = pv.height.takeIf { it > 0 } ?: viewHeight
        if (w <= 0 || h <= 0) return
        val pad = 0.02f
        val ax = (normX.coerceIn(pad, 1f - pad)) * w
        val ay = (normY.coerceIn(pad, 1f - pad)) * h
        try {
            cameraControls.lockFocusAndExposure(pv, ax, ay)
        } catch (e: Exception) {
            android.util.Log.w(TAG, "锁定对焦失败", e)
        }
    }

    /**
     * Shutting down the executor stops it from taking new analyzer tasks; clearing camera makes
     * later hardware pushes return early.
     */
    fun release() {
        camera = null
        analysisExecutor.shutdown()
    }
}
