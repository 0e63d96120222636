/*
 * Four watch states, each paired with a short display label.
 */
package com.pelrerio.tracker

enum class WatchLevel(val label: String) {
    NORMAL("正常"),
    ATTENTION("注意"),
    STRIKE("建议提竿"),
    UNABLE_TO_JUDGE("无法判断")
}
