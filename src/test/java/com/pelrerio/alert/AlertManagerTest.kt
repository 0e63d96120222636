/*
 * AlertManager under Robolectric's TextToSpeech, MediaPlayer and Vibrator shadows: stage alerts,
 * judge cooldown, mute, TTS fallback with the pack's pitch/rate, and quote pools.
 */
package com.pelrerio.alert

import android.os.Bundle
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.pelrerio.R
import com.pelrerio.settings.VoiceStylePack
import com.pelrerio.tracker.VoiceStage
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AlertManagerTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var am: AlertManager
    private lateinit var tts: TextToSpeech
    /**
     * A getter, so each read looks up the system Vibrator's shadow again; isVibrating and
     * milliseconds then describe the latest vibration request.
     */
    private val vibrator get() = shadowOf(ctx.getSystemService(Vibrator::class.java))

    @Before
    fun setUp() {
        am = AlertManager(ctx)
        // The tests take the TextToSpeech that the AlertManager constructor created as the last
        // instance. They fire its stored init listener with SUCCESS by hand before any stage is
        // judged.
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /**
     * Every judgment here passes the same 10_000 ms value, which the cooldown assertions read back
     * as 10 seconds; only stage, mute flag and pack vary.
     */
    private fun judge(stage: VoiceStage, muted: Boolean = false, pack: VoiceStylePack = VoiceStylePack.CLASSIC) =
        am.onJudgedStage(stage, muted, true, 10_000L, false, false, pack)

    /**
     * Registers a 500 ms clip with no preparation delay under the android.resource URI of the id,
     * so the shadow MediaPlayer can load that raw resource.
     */
    private fun registerClip(id: Int) = ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource("android.resource://com.pelrerio/$id"), MediaInfo(500, 0)
    )

    @Test
    fun strikeSpeaksVibratesAndCooldownSuppressesRepeat() {
        assertEquals(VoiceStage.STRIKE_NOW, judge(VoiceStage.STRIKE_NOW))
        assertEquals(VoiceStylePack.CLASSIC.strikePreviewText, shadowOf(tts).lastSpokenText)
        assertTrue(vibrator.isVibrating)
        assertTrue(vibrator.milliseconds >= 1000L)
        assertTrue(am.isInJudgeCooldown())
        assertEquals(10, am.cooldownRemainingSec())

        // Counts utterances so far; the repeat inside the cooldown must return null and add none.
        val spoken = shadowOf(tts).spokenTextList.size
        assertNull(judge(VoiceStage.STRIKE_NOW))
        assertEquals(spoken, shadowOf(tts).spokenTextList.size)

        am.resetCooldown()
        assertEquals(0, am.cooldownRemainingSec())
        assertEquals(VoiceStage.STRIKE_NOW, judge(VoiceStage.STRIKE_NOW))
        assertEquals(spoken + 1, shadowOf(tts).spokenTextList.size)
        assertNull(judge(VoiceStage.NONE))
    }

    @Test
    fun quietLeadPredictionAnnouncesTheNextStageEarly() {
        // With the last two flags set, judging GET_READY returns and speaks the following stage,
        // STRIKE_NOW, using its speechText rather than a pack preview line. The plain GET_READY
        // judged next then returns null.
        val lead = am.onJudgedStage(VoiceStage.GET_READY, false, false, 10_000L, true, true, VoiceStylePack.CLASSIC)
        assertEquals(VoiceStage.STRIKE_NOW, lead)
        assertEquals(VoiceStage.STRIKE_NOW.speechText, shadowOf(tts).lastSpokenText)
        assertNull(judge(VoiceStage.GET_READY))
    }

    @Test
    fun strikePlaysPackClipWhenLoadable() {
        registerClip(R.raw.voice_sweet_strike)
        // The MediaPlayer is made inside AlertManager, so its shadow is captured through the
        // create listener.
        var created: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> created = shadow }
        assertEquals(VoiceStage.STRIKE_NOW, judge(VoiceStage.STRIKE_NOW, pack = VoiceStylePack.SWEET_SISTER))
        assertEquals(R.raw.voice_sweet_strike, created!!.sourceResId)
        assertTrue(created!!.isReallyPlaying)
        // The clip replaces speech, and resetJudgeCycle stops it.
        assertTrue(shadowOf(tts).spokenTextList.isEmpty())
        am.resetJudgeCycle()
        assertFalse(created!!.isReallyPlaying)
    }

    @Test
    fun mutedOnlyVibrates() {
        // Muting still returns the stage and vibrates; it silences only speech, for stage alerts
        // and companion lines alike.
        assertEquals(VoiceStage.GET_READY, judge(VoiceStage.GET_READY, muted = true))
        assertTrue(shadowOf(tts).spokenTextList.isEmpty())
        assertTrue(vibrator.isVibrating)
        am.playCompanionIdle(VoiceStylePack.CLASSIC, "x", isMuted = true)
        assertTrue(shadowOf(tts).spokenTextList.isEmpty())
    }

    @Test
    fun packWithoutClipsSpeaksPreviewLineWithPitchAndRate() {
        val pack = VoiceStylePack.LOLI_GIRL
        judge(VoiceStage.BITE_DETECTED, pack = pack)
        assertEquals(pack.bitePreviewText, shadowOf(tts).lastSpokenText)
        // TextToSpeech keeps pitch and speech rate only in its private mParams Bundle, as ints
        // scaled by 100 under the keys pitch and rate (a pitch of 1.5 is stored as 150), so the
        // test reads that field by reflection.
        val field = TextToSpeech::class.java.getDeclaredField("mParams").apply { isAccessible = true }
        val params = field.get(tts) as Bundle
        assertEquals((pack.ttsPitch * 100).toInt(), params.getInt("pitch"))
        assertEquals((pack.ttsRate * 100).toInt(), params.getInt("rate"))
    }

    @Test
    fun quotePoolsCycleWithinTheirSizes() {
        // Each pool starts at its first quote and wraps: a pool of 3 gives q0, q1, q2, q0 over
        // four calls. Each pack begins at its first quote on the same AlertManager, so positions
        // do not carry between packs; the [0] reads need non-empty pools.
        for (pack in VoiceStylePack.entries) {
            val idle = List(pack.idleCompanionQuotes.size * 2) { am.nextCompanionQuote(pack) }
            assertEquals(pack.idleCompanionQuotes + pack.idleCompanionQuotes, idle)
            val empty = List(pack.emptyHookComfortQuotes.size + 1) { am.nextEmptyHookComfortQuote(pack) }
            assertEquals(pack.emptyHookComfortQuotes + pack.emptyHookComfortQuotes[0], empty)
            val cast = List(pack.castingFrequencyQuotes.size + 1) { am.nextCastingFrequencyQuote(pack) }
            assertEquals(pack.castingFrequencyQuotes + pack.castingFrequencyQuotes[0], cast)
        }
        // The text passed to playCatchCheer is what TTS speaks here.
        am.playCatchCheer(VoiceStylePack.ROYAL_SISTER, "cheer", 2, false, true)
        assertEquals("cheer", shadowOf(tts).lastSpokenText)
    }
}
