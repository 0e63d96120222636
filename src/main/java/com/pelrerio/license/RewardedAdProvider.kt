package com.pelrerio.license

import androidx.compose.runtime.Composable

/**
 * 激励视频的即插即用接口。
 */
interface RewardedAdProvider {
    /**
     * 渲染一个激励视频播放界面。
     * - 用户看完 [index]（第几次激励）对应时长后调用 [onReward]
     * - 用户中途关闭则只调用 [onClose]，不回调 [onReward]
     */
    @Composable
    fun Show(index: Int, onReward: () -> Unit, onClose: () -> Unit)
}
