/**
 * Runner of the start command (`mvn -B -Pstart test`; left out of the normal test run). It starts the
 * stand-in licence server (`java stubs/licensestub/LicenseStubServer.java <port>`) on the loopback port
 * that -Dpelrerio.license.url names, runs MainActivity under Robolectric pointed at it, prints the texts
 * the screen shows and saves a screenshot (-Dpelrerio.screenshot).
 */
package com.pelrerio

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.Socket
import java.net.URI

/**
 * Starts an external licence server process before the activity launches, waits until the screen's
 * texts stop changing, then prints them and saves a PNG screenshot of the decor view. System
 * properties supply the server URL (only its port is used), the server source file and the
 * screenshot path. The RuleChain makes the server rule outer, so the process is up before
 * MainActivity is created and is destroyed after it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    private val server = object : ExternalResource() {
        private var process: Process? = null

        override fun before() {
            // The server is launched with the JVM running the tests and given the port from the
            // licence URL.
            val port = URI(System.getProperty("pelrerio.license.url")).port
            val java = File(System.getProperty("java.home"), "bin/java").path
            process = ProcessBuilder(java, System.getProperty("pelrerio.stub.source"), port.toString())
                .inheritIO().start()
            val deadline = System.currentTimeMillis() + 30_000
            // Connection attempts are retried every 200 ms; the check fails if 30 s pass or the
            // process exits first.
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(System.currentTimeMillis() < deadline && process!!.isAlive) { "licence stub did not start on $port" }
                Thread.sleep(200)
            }
            println("licence stand-in listening on 127.0.0.1:$port")
            // The camera permission is granted before the activity is launched by the inner rule.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        }

        override fun after() {
            process?.destroy()
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(server).around(compose)

    private fun screenTexts(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    @Test
    fun start() {
        // let the licence poll reach the stand-in server and the screen settle (at most 20 s)
        var texts = emptyList<String>()
        // stableSince resets whenever the text list changes; the loop ends once a non-empty list
        // has been unchanged for over 2 s, or after 20 s.
        var stableSince = System.currentTimeMillis()
        val deadline = stableSince + 20_000
        while (System.currentTimeMillis() < deadline) {
            compose.waitForIdle()
            val now = screenTexts()
            if (now != texts) {
                texts = now
                stableSince = System.currentTimeMillis()
            } else if (texts.isNotEmpty() && System.currentTimeMillis() - stableSince > 2_000) {
                break
            }
            Thread.sleep(200)
        }
        println("===== 屏幕文字 =====")
        texts.forEach { println(it) }
        val file = File(System.getProperty("pelrerio.screenshot"))
        // Drawing the decor view into a bitmap is done on the UI thread; parent directories are
        // created before writing.
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("===== 截图: ${file.absolutePath} =====")
    }
}
