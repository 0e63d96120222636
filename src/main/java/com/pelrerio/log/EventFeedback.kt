/*
 * Lists the states a user can mark on a bite event, each with a Chinese display label.
 */
package com.pelrerio.log

/** 警报回溯反馈：用户对该回合真实情况的标注。 */
enum class EventFeedback(val label: String) {
    UNMARKED("待标注"),
    VALID_BITE("确认吃口"),
    FALSE_ALARM("误报"),
    UNCONFIRMED("空竿/未确认")
}
