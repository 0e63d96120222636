/*
 * Stand-in for a rewarded-video ad service: no ad network is linked, so this plain full-screen dark
 * panel plays the "ad". It counts down minSeconds with a progress bar and then reports the ad
 * watched; closing it (close button or back) before the end reports it skipped.
 */
package com.pelrerio.license

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

object MockRewardedAd : RewardedAdProvider {
    @Composable
    override fun Show(minSeconds: Int, onWatched: () -> Unit, onSkipped: () -> Unit) {
        // Clamped to at least 1, so the progress fraction below never divides by zero, and a
        // minSeconds of 0 or less still shows a one-second countdown.
        val total = minSeconds.coerceAtLeast(1)
        var left by remember { mutableIntStateOf(total) }
        // rememberUpdatedState lets the running countdown call the caller's latest callbacks
        // without restarting when new lambdas arrive on recomposition.
        val watched by rememberUpdatedState(onWatched)
        val skipped by rememberUpdatedState(onSkipped)
        // Keyed on total, so recompositions with the same total keep the one countdown going.
        LaunchedEffect(total) {
            // One decrement per second; when left reaches 0 the loop ends and watched fires once.
            // If the composable leaves composition first, the effect is cancelled during delay and
            // neither callback fires.
            while (left > 0) { delay(1000); left-- }
            watched()
        }
        // Back reports a skip only while time remains. Outside taps are turned off below, so they
        // never skip.
        Dialog(onDismissRequest = { if (left > 0) skipped() },
            properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnClickOutside = false)) {
            Box(Modifier.fillMaxSize().background(Color(0xFF05080C))) {
                Column(Modifier.align(Alignment.Center).fillMaxWidth().padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("激励视频（演示广告）", color = Color.White.copy(alpha = .7f), fontSize = 15.sp)
                    Spacer(Modifier.height(12.dp))
                    Text("广告 $left 秒", color = Color.White, fontSize = 28.sp)
                    Spacer(Modifier.height(16.dp))
                    // The bar fills with elapsed seconds; for example, total 15 and left 5 give
                    // 10/15 ≈ 0.67.
                    LinearProgressIndicator(progress = { (total - left).toFloat() / total },
                        modifier = Modifier.fillMaxWidth().height(6.dp),
                        color = Color(0xFFFFC107), trackColor = Color.White.copy(alpha = .15f))
                }
                // As with back, closing after the countdown ends does nothing, because the watched
                // call has already been made.
                TextButton(onClick = { if (left > 0) skipped() }, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)) {
                    Text("关闭", color = Color.White)
                }
            }
        }
    }
}
