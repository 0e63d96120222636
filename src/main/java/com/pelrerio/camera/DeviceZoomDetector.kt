/*
 * Builds a DeviceZoomProfile for a camera by reading its zoom range from CameraX, or from Camera2
 * characteristics when CameraX reports no zoom state. Optical stops come from the ratio of each
 * physical sub-lens's 35mm-equivalent focal length to a 1x reference focal length. The stops are
 * then padded with fallbacks and filtered to the usable range. They set the usable zoom ceiling
 * and seed up to five quick stops. Any exception while probing lenses is logged, and the profile
 * is then built from the 1x stop plus the generic fallbacks.
 */
package com.pelrerio.camera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.util.Log
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.Camera
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 从 CameraX/Camera2 属性探测设备变焦能力，构建 DeviceZoomProfile。
 *
 * 光学档位由物理子镜头的等效 35mm 焦距相对 1x 基准焦距的比值得出；
 * 探测失败时按硬件变焦上限回落为通用策略。
 */
object DeviceZoomDetector {

    private const val TAG = "DeviceZoomDetector"

    fun buildProfile(context: Context, camera: Camera?): DeviceZoomProfile {
        val zoomState = camera?.cameraInfo?.zoomState?.value
        // With no camera or no zoom state, the range defaults to 1x..4x; the characteristics below
        // may overwrite it.
        var hwMin = zoomState?.minZoomRatio ?: 1f
        var hwMax = zoomState?.maxZoomRatio ?: 4f
        val rawOpticalStops = mutableListOf(1f)

        if (camera != null) {
            try {
                val camera2Info = Camera2CameraInfo.from(camera.cameraInfo)
                val logicalId = camera2Info.cameraId
                val cm = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
                val logicalChars = cm?.getCameraCharacteristics(logicalId)
                if (logicalChars != null) {
                    // hwMin/hwMax 回退
                    if (zoomState == null) {
                        // CONTROL_ZOOM_RATIO_RANGE needs API 30. Older devices expose only the
                        // maximum digital zoom, so hwMin keeps its default there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            logicalChars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.let { r ->
                                hwMin = r.lower
                                hwMax = r.upper
                            }
                        } else {
                            logicalChars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)?.let {
                                if (it > 1f) hwMax = it
                            }
                        }
                    }

                    val logicalEqFocal = computeEqFocalMm(logicalChars)

                    // 扫描物理子镜头等效 35mm 焦距
                    val physicalEqFocals = mutableListOf<Float>()
                    // Physical camera IDs are only queried from API 28; below that no optical stop
                    // beyond 1x is derived here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && cm != null) {
                        for (physId in logicalChars.physicalCameraIds) {
                            // A sub-camera whose characteristics can't be read, or that lacks
                            // focal or sensor data, is skipped rather than aborting the scan.
                            val pChars = runCatching { cm.getCameraCharacteristics(physId) }.getOrNull()
                                ?: continue
                            val eq = computeEqFocalMm(pChars) ?: continue
                            physicalEqFocals += eq
                        }

                        // 1x 基准：优先用逻辑镜头焦距；不可用时取 18-32mm 内最短的子镜头，
                        // 再不行则取最短的子镜头。
                        val mainEqFocal = logicalEqFocal
                            ?: physicalEqFocals.filter { it in 18f..32f }.minOrNull()
                            ?: physicalEqFocals.minOrNull()

                        if (mainEqFocal != null && mainEqFocal > 1f) {
                            for (eq in physicalEqFocals) {
                                val ratio = eq / mainEqFocal
                                // Ratios under 1.35 are treated as the main or a wider lens.
                                // Ratios above hwMax + 0.15 are unreachable. For example, a 26mm
                                // main and a 77mm tele give 2.96, which rounds to 3.0.
                                if (ratio < 1.35f) continue
                                if (ratio > hwMax + 0.15f) continue
                                val rounded = ((ratio * 10f).roundToInt() / 10f).coerceAtLeast(1.4f)
                                // A stop within 0.25 of one already collected is dropped, so
                                // near-identical lenses yield one stop.
                                if (rawOpticalStops.none { kotlin.math.abs(it - rounded) < 0.25f }) {
                                    rawOpticalStops += rounded
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "探测物理镜头焦段失败，回落为通用硬件变焦策略", e)
            }
        }

        // 兜底：未探测到长焦档但 hwMax 较大时，补一档 3x。
        if (rawOpticalStops.size == 1 && hwMax >= 15f) {
            rawOpticalStops += 3f
            if (hwMax >= 40f) {
                // 极端高变焦机型（40x+）再补一档 5x，避免滑块跳跃过大
                if (rawOpticalStops.none { kotlin.math.abs(it - 5f) < 0.3f }) {
                    rawOpticalStops += 5f
                }
            }
        }

        val minUsable = when {
            // Sub-1x zoom is never used when 1x is reachable: hardware 0.6..10 gives minUsable 1;
            // hardware 1.5..10 gives 1.5.
            hwMin < 1f && hwMax >= 1f -> 1f
            else -> hwMin.coerceAtLeast(0.5f)
        }

        val cleanedStops = rawOpticalStops
            .filter { it in (minUsable - 0.05f)..(hwMax + 0.05f) }
            .distinct()
            .sorted()
            .ifEmpty { listOf(minUsable) }

        val maxOptical = cleanedStops.maxOrNull() ?: minUsable

        // 可用上限：有长焦档时取最大光学档的 2.5 倍（限制在 4x..10x 且不超过 hwMax）；
        // 否则 hwMax ≥ 6 时限制为 4.5x，更小则直接用 hwMax。
        val maxUsable = when {
            // With a 3x optical stop and hwMax 30, this is min(30, min(max(4, 7.5), 10)) = 7.5.
            maxOptical > 1.35f -> min(hwMax, min(max(4f, 2.5f * maxOptical), 10f))
            hwMax >= 6f -> min(hwMax, 4.5f)
            else -> hwMax
        }.coerceAtLeast(minUsable)

        val quickStops = cleanedStops
            .filter { it <= maxUsable + 0.05f }
            .toMutableList()
        // Snap points fill gaps, skipping any within 0.45 of an existing stop, until there are
        // five. For example, stops [1, 3] with a 7.5 ceiling add 2, 4 and 5, giving [1, 2, 3, 4,
        // 5].
        for (snap in listOf(1f, 2f, 3f, 4f, 5f, 6f, 8f)) {
            if (snap in (minUsable - 0.05f)..(maxUsable + 0.05f)) {
                val clamped = snap.coerceIn(minUsable, maxUsable)
                if (quickStops.none { kotlin.math.abs(it - clamped) < 0.45f } && quickStops.size < 5) {
                    quickStops.add((clamped * 10f).roundToInt() / 10f)
                }
            }
        }
        // take(5) also trims optical stops, since cleanedStops were copied in without a limit.
        val finalQuick = quickStops.sorted().distinct().take(5).ifEmpty { listOf(minUsable) }

        return DeviceZoomProfile(
            hwMinZoomRatio = hwMin,
            hwMaxZoomRatio = hwMax,
            minZoomRatio = minUsable,
            maxOpticalZoomRatio = maxOptical,
            maxUsableZoomRatio = maxUsable,
            opticalStops = cleanedStops,
            quickStops = finalQuick,
        )
    }

    private fun computeEqFocalMm(chars: CameraCharacteristics): Float? {
        val focalLengths = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS) ?: return null
        // Only the first listed focal length is used; values of 0.5mm or less are treated as
        // missing.
        val focal = focalLengths.firstOrNull()?.takeIf { it > 0.5f } ?: return null
        val sensorSize = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE) ?: return null
        if (sensorSize.width <= 0.5f) return null
        // Equivalent focal length is focal × 36 / sensor width; for example, 6.0mm on an
        // 8.0mm-wide sensor gives 27mm.
        return focal * 36f / sensorSize.width
    }
}
