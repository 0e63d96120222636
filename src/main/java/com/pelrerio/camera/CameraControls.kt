/*
 * A thin wrapper over the bound CameraX Camera. Every member is safe with no camera bound: reads
 * give neutral values and writes and focus requests do nothing.
 */
package com.pelrerio.camera

import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.view.PreviewView
import java.util.concurrent.TimeUnit

class CameraControls(private val camera: Camera?) {

    val minZoomRatio: Float
        get() = camera?.cameraInfo?.zoomState?.value?.minZoomRatio ?: 1f

    val maxZoomRatio: Float
        get() = camera?.cameraInfo?.zoomState?.value?.maxZoomRatio ?: 1f

    /** The live zoom; writing asks the camera for a new ratio. */
    var zoomRatio: Float
        get() = currentZoomRatio
        set(value) {
            camera?.cameraControl?.setZoomRatio(value)
        }

    val currentZoomRatio: Float
        get() = camera?.cameraInfo?.zoomState?.value?.zoomRatio ?: 1f

    /** Exposure compensation index range; 0..0 when unsupported or unbound. */
    val exposureCompensationRange: IntRange
        get() {
            val state = camera?.cameraInfo?.exposureState ?: return 0..0
            if (!state.isExposureCompensationSupported) return 0..0
            return state.exposureCompensationRange.lower..state.exposureCompensationRange.upper
        }

    var exposureCompensation: Int
        get() = camera?.cameraInfo?.exposureState?.exposureCompensationIndex ?: 0
        set(value) {
            val range = exposureCompensationRange
            if (range.first == range.last) return
            camera?.cameraControl?.setExposureCompensationIndex(value.coerceIn(range))
        }

    /** Focuses and meters at a PreviewView pixel; the camera returns to auto after a few seconds. */
    fun triggerFocusAndMetering(previewView: PreviewView, x: Float, y: Float) {
        startFocus(previewView, x, y, lock = false)
    }

    /** Focuses and meters at a PreviewView pixel and keeps it there until unlockFocus. */
    fun lockFocusAndExposure(previewView: PreviewView, x: Float, y: Float) {
        startFocus(previewView, x, y, lock = true)
    }

    fun unlockFocus() {
        camera?.cameraControl?.cancelFocusAndMetering()
    }

    private fun startFocus(previewView: PreviewView, x: Float, y: Float, lock: Boolean) {
        val cam = camera ?: return
        val point = previewView.meteringPointFactory.createPoint(x, y)
        val builder = FocusMeteringAction.Builder(
            point,
            FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE
        )
        if (lock) builder.disableAutoCancel() else builder.setAutoCancelDuration(4, TimeUnit.SECONDS)
        cam.cameraControl.startFocusAndMetering(builder.build())
    }
}
