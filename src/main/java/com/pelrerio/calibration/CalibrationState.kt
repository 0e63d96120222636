/*
 * Calibration lifecycle states: idle, in progress with a fraction, done with its data, or failed
 * with a message.
 */
package com.pelrerio.calibration

/** 校准流程状态。 */
sealed class CalibrationState {
    data object NotCalibrated : CalibrationState()
    data class Calibrating(val progress: Float) : CalibrationState()
    data class Calibrated(val data: CalibrationData) : CalibrationState()
    data class Failed(val reason: String) : CalibrationState()
}
