package com.pelrerio.license

import androidx.compose.runtime.Composable

/**
 * 激励视频的即插即用接口。
 */
interface RewardedAdProvider {
    /**
     * 渲染一个激励视频播放界面。
     * - 用户看满 [minSeconds] 秒（服务器的 ad_min_seconds）后调用 [onWatched]
     * - 用户中途关闭则只调用 [onSkipped]，不回调 [onWatched]
     */
    @Composable
    fun Show(minSeconds: Int, onWatched: () -> Unit, onSkipped: () -> Unit)
}
