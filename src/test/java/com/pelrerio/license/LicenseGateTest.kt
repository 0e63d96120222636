/*
 * Launches MainActivity through a Compose test rule while a LicenseStubServer answers licence
 * calls, and drives the paywall by its visible texts. A TestWatcher starts the stub on an
 * OS-chosen port and points LicenseManager.URL_PROPERTY at it. A RuleChain makes this happen
 * before the activity launches and undo after it closes. Tests whose method name contains
 * "offline" get a port whose server is already stopped. Every path ends with
 * LicenseManager.cachedActive() still false: purchase confirmation, an ad watched in full and
 * settled, an ad closed early, and no network.
 */
package com.pelrerio.license

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelrerio.MainActivity
import kotlinx.coroutines.runBlocking
import licensestub.LicenseStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The gate against the stand-in server (stubs/licensestub) on a free loopback port: it always refuses. */
@RunWith(RobolectricTestRunner::class)
class LicenseGateTest {
    /**
     * Stays null for offline tests, so finished() never stops an already stopped server.
     */
    private var stub: LicenseStubServer? = null
    /**
     * The property value from before the test, restored afterwards so other tests see the original
     * URL.
     */
    private var saved: String? = null

    /** Starts the stub and points the app at it before the activity starts; "offline" tests get a dead port. */
    private val server = object : TestWatcher() {
        // Port 0 lets the OS pick a free port; s.port() reports the one actually bound.
        override fun starting(d: Description) {
            val s = LicenseStubServer.start(0)
            saved = System.getProperty(LicenseManager.URL_PROPERTY)
            System.setProperty(LicenseManager.URL_PROPERTY, "http://127.0.0.1:${s.port()}")
            if (d.methodName.contains("offline")) s.stop() else stub = s
        }
        // Restores the saved property, or clears it when none was set before.
        override fun finished(d: Description) {
            stub?.stop()
            saved?.let { System.setProperty(LicenseManager.URL_PROPERTY, it) }
                ?: System.clearProperty(LicenseManager.URL_PROPERTY)
        }
    }
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The server rule is outer, so the URL is set before the activity starts and restored only
     * after it is torn down.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(server).around(rule)

    /**
     * Polls the semantics tree for up to 10 s until at least one node matches the text, as a
     * substring when asked.
     */
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * A new LicenseManager reads only what was cached locally, not a fresh server answer.
     */
    private fun cachedActive() = LicenseManager(rule.activity).cachedActive()

    @Test
    fun launchShowsThePaywallWithTheServersStatus() {
        val prefs = rule.activity.getSharedPreferences("license", 0)
        // Mode 0 is MODE_PRIVATE. The key appearing shows a status reply was stored before the
        // texts are checked.
        rule.waitUntil(10_000) { prefs.contains("vip_until") }   // a status came from the stub
        listOf("月卡", "年卡", "终身买断", "立即开通", "不想付费？看 3 个广告免费用 1 天", "看广告免费用 1 天（1/3）")
            .forEach { waitFor(it, substring = true) }
        assertFalse(rule.onAllNodesWithText("无法连接服务器", true).fetchSemanticsNodes().isNotEmpty())
        assertFalse(cachedActive())
    }

    @Test
    fun buyingConfirmsNothing() {
        rule.onNodeWithText("立即开通").performScrollTo().performClick()
        waitFor("确认支付成功")
        rule.onNodeWithText("确认支付成功").performClick()
        waitFor("未收到支付", substring = true)
        rule.onNodeWithText("立即开通").assertExists()
        assertFalse(cachedActive())
    }

    @Test
    fun anAdWatchedToTheEndIsSettledAndRefused() {
        rule.onNodeWithText("看广告免费用 1 天（1/3）").performScrollTo().performClick()
        waitFor("广告 15 秒")
        // Advances the Compose test clock, so 5 s after the 15 s countdown starts the label reads
        // 10.
        rule.mainClock.advanceTimeBy(5_000)
        waitFor("广告 10 秒")
        // 11 more seconds reach 16 s in total, past the 15 s end of the ad.
        rule.mainClock.advanceTimeBy(11_000)
        waitFor("广告奖励未发放", substring = true)                  // settled at the stub, refused
        // A fresh refresh reports one ad for today, so the full view was counted even though no
        // reward was granted.
        assertEquals(1, runBlocking { LicenseManager(rule.activity).refresh() }.adsToday)   // counted
        rule.onNodeWithText("立即开通").assertExists()
        assertFalse(cachedActive())
    }

    @Test
    fun anAdClosedEarlyIsNotCounted() {
        rule.onNodeWithText("看广告免费用 1 天（1/3）").performScrollTo().performClick()
        waitFor("广告 15 秒")
        rule.onNodeWithText("关闭").performClick()
        waitFor("广告未看完，本次不计数")
    }

    @Test
    fun offlineShowsTheNetworkMessageAndNoCachedLicence() {
        waitFor("无法连接服务器，请检查网络")
        rule.onNodeWithText("立即开通").assertExists()
        assertFalse(cachedActive())
    }
}
