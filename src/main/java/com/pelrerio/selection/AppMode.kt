/*
 * The screen's modes, from an empty preview (IDLE) through choosing and calibrating a float to
 * WATCHING it; PAUSED keeps the box and baseline while judging stops.
 */
package com.pelrerio.selection

enum class AppMode {
    IDLE,
    SELECTING,
    SELECTED,
    CALIBRATING,
    CALIBRATED,
    WATCHING,
    PAUSED
}
