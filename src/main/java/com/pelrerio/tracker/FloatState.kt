/*
 * Lists the movement and appearance states a tracked float can take.
 */
package com.pelrerio.tracker

enum class FloatState {
    NORMAL,
    RISING,
    SINKING,
    DRIFTING,
    COLOR_CHANGED,
    SHAKING,
    LOST
}
