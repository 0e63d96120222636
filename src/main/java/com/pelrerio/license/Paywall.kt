/*
 * Gates app content behind a license: LicenseGate starts from the locally cached active flag and
 * polls LicenseManager.refresh in an endless loop, falling back to the cache whenever a refresh
 * throws. While not active it shows Paywall, where the user picks a plan and creates an order,
 * confirms it in a dialog, or watches rewarded ads toward a free day. Every Paywall action goes
 * through a local run helper that allows one call at a time via a busy flag and turns failures
 * into a message. A new LicenseStatus from an ad or a payment flows back through onStatus into
 * LicenseGate's state, which switches to content once active is true.
 */
package com.pelrerio.license

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 门禁入口：持有授权状态，未激活显示付费墙，激活显示内容。
 * 持续轮询授权状态（未激活每 60s，已激活每 10 分钟；断网时使用本地缓存状态）。
 */
@Composable
fun LicenseGate(
    adProvider: RewardedAdProvider = MockRewardedAd,
    content: @Composable () -> Unit,
) {
    val ctx = LocalContext.current
    // remember keeps a single manager for as long as the gate is composed, and it is built on the
    // application context rather than the composition's context.
    val manager = remember { LicenseManager(ctx.applicationContext) }
    var status by remember { mutableStateOf<LicenseStatus?>(null) }
    // Seeded from the cache so an already licensed user sees content at once instead of the
    // paywall while the first refresh runs.
    var active by remember { mutableStateOf(manager.cachedActive()) }
    var offline by remember { mutableStateOf(false) }

    // Keyed on Unit, the loop starts once and runs until the gate leaves composition, which
    // cancels it, usually while it is suspended in delay.
    LaunchedEffect(Unit) {
        while (true) {
            // runCatching sends any thrown error, network or otherwise, to the offline branch
            // instead of ending the loop.
            val r = runCatching { manager.refresh() }
            if (r.isSuccess) {
                status = r.getOrNull()
                active = r.getOrNull()!!.active
                offline = false
            } else {
                offline = true
                active = manager.cachedActive()   // 断网时使用本地缓存状态
            }
            // The interval is picked after this round's update: 600,000 ms while active, 60,000 ms
            // otherwise, so an unlicensed screen rechecks every minute.
            delay(if (active) 10 * 60_000L else 60_000L)
        }
    }

    if (active) {
        content()
    } else {
        // Paywall pushes a fresh status through this callback, and setting active to true here
        // replaces the paywall with content on the next recomposition.
        Paywall(manager, status, offline, adProvider) { s ->
            status = s
            active = s.active
        }
    }
}

/**
 * 付费墙：套餐购买与看广告免费使用。
 */
@Composable
private fun Paywall(
    manager: LicenseManager,
    status: LicenseStatus?,
    offline: Boolean,
    adProvider: RewardedAdProvider,
    onStatus: (LicenseStatus) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var adNonce by remember { mutableStateOf<String?>(null) }     // 非空 = 正在播广告
    var selected by remember { mutableStateOf("year") }
    var confirmOrder by remember { mutableStateOf<String?>(null) } // 非空 = 模拟确认框

    // 串行执行一个操作：忙时忽略，失败时显示错误文案
    fun run(block: suspend () -> Unit) {
        // A tap while a call is in flight is dropped, and the buttons are also disabled on busy.
        // The message is cleared so an old error does not linger.
        if (busy) return
        busy = true
        message = null
        scope.launch {
            runCatching { block() }.onFailure {
                // An ApiException's text is shown as is. Any other failure, or an ApiException
                // with a null message, gets the generic network text.
                message = (it as? ApiException)?.message ?: "网络连接失败，请检查网络后重试"
            }
            // This runs after both success and a caught failure, so busy does not stay true after
            // an error.
            busy = false
        }
    }

    // Used until a refresh succeeds. Prices are in fen, for example 1000 for the year card.
    val plans = status?.plans ?: listOf(
        Plan("month", "月卡", 100, 30),
        Plan("year", "年卡", 1000, 365),
        Plan("lifetime", "终身买断", 1990, null),
    )

    Surface(Modifier.fillMaxSize(), color = Color(0xFF0E1621)) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp).padding(top = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {

            Text("看漂助手 会员", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("AI 实时看漂 · 咬钩语音震动提醒", color = Color.White.copy(alpha = .7f))
            Spacer(Modifier.height(24.dp))

            // 套餐列表
            plans.forEach { p ->
                val sel = p.id == selected
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp)
                        .border(2.dp, if (sel) Color(0xFFFFC107) else Color.White.copy(alpha = .15f), RoundedCornerShape(14.dp))
                        .background(if (sel) Color(0x22FFC107) else Color.Transparent, RoundedCornerShape(14.dp))
                        .clickable { selected = p.id }
                        .padding(18.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(p.name + if (p.id == "lifetime") "  🔥推荐" else "",
                            color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        // The subtitle is chosen by id, and any id other than month or year gets
                        // the lifetime wording.
                        Text(if (p.id == "month") "30 天畅用" else if (p.id == "year") "365 天 · 平均每月不到 1 元" else "一次购买 永久使用",
                            color = Color.White.copy(alpha = .6f), fontSize = 13.sp)
                    }
                    // Worked example: 1990 fen gives "19.90", shown as "¥19.90". 1000 gives
                    // "10.00", the suffix is removed, and it is shown as "¥10".
                    Text("¥" + "%.2f".format(p.priceFen / 100f).removeSuffix(".00"),
                        color = Color(0xFFFFC107), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                }
            }

            Spacer(Modifier.height(14.dp))
            Button(onClick = {
                run {
                    // The order is created for whichever plan id is highlighted at the moment of
                    // the tap.
                    val resp = manager.createOrder(selected)
                    // A non-null order number opens the confirmation dialog at the end of this
                    // function, and confirming there calls confirmPaid and passes a successful
                    // status to onStatus.
                    confirmOrder = resp.orderNo   // 等待用户确认支付
                }
            }, modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !busy, shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFC107), contentColor = Color.Black)
            ) { Text("立即开通", fontSize = 17.sp, fontWeight = FontWeight.Bold) }

            Spacer(Modifier.height(28.dp))
            HorizontalDivider(color = Color.White.copy(alpha = .12f))
            Spacer(Modifier.height(20.dp))

            // 广告免费
            val done = status?.adsToday ?: 0
            // These defaults apply until the server supplies the counts.
            val need = status?.adsPerDay ?: 3
            Text("不想付费？看 $need 个广告免费用 1 天", color = Color.White, fontSize = 16.sp)
            Spacer(Modifier.height(10.dp))
            // For example, 1 of 3 ads watched gives a progress of about 0.33.
            LinearProgressIndicator(progress = { done.toFloat() / need }, modifier = Modifier.fillMaxWidth().height(8.dp),
                color = Color(0xFF4CAF50), trackColor = Color.White.copy(alpha = .12f))
            Spacer(Modifier.height(10.dp))
            OutlinedButton(onClick = {
                run {
                    // A non-null nonce makes the ad block below compose adProvider.Show.
                    adNonce = manager.startAd().nonce   // 打开广告播放
                }
            }, modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = !busy && done < need, shape = RoundedCornerShape(14.dp)
            ) { Text(if (done < need) "看广告免费用 1 天（${done + 1}/$need）" else "今日已达上限") }

            if (busy) { Spacer(Modifier.height(16.dp)); CircularProgressIndicator(color = Color.White) }
            (message ?: if (offline) "无法连接服务器，请检查网络" else null)?.let {
                Spacer(Modifier.height(16.dp)); Text(it, color = Color(0xFFFF8A80))
            }
        }
    }

    // 广告播放：至少播放 adMinSeconds 秒，看完后结算
    adNonce?.let { nonce ->
        val minSeconds = status?.adMinSeconds ?: 15
        // onWatched clears the nonce first so Show leaves composition, then settles through run.
        // If settleAd returns null, status and message stay unchanged. onSkipped only clears the
        // nonce and reports that no credit was given.
        adProvider.Show(
            minSeconds = minSeconds,
            onWatched = {   // 看完 → 结算本次广告
                adNonce = null
                run { manager.settleAd(nonce)?.let { onStatus(it); message = "已获得 1 天免费使用" } }
            },
            onSkipped = {
                adNonce = null
                message = "广告未看完，本次不计数"
            }
        )
    }

    // 模拟支付确认框
    confirmOrder?.let { orderNo ->
        AlertDialog(
            onDismissRequest = { confirmOrder = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmOrder = null
                    run { manager.confirmPaid(orderNo).getOrNull()?.let(onStatus) }
                }) { Text("确认支付成功") }
            },
            dismissButton = { TextButton(onClick = { confirmOrder = null }) { Text("取消") } },
            title = { Text("支付宝/微信支付") },
            text = { Text("当前尚未接入微信/支付宝（等待营业执照），点击确认将模拟支付成功。\n订单号：$orderNo") }
        )
    }
}
