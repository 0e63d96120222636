/*
 * Turns judged voice stages, companion quotes and catch cheers into sound and vibration. A stage
 * is played from the voice pack's R.raw clip with MediaPlayer when the pack has one; otherwise, and
 * for every quote or cheer (they are text), TextToSpeech speaks it with the pack's pitch and rate.
 * TextToSpeech is created once; lines asked for before its onInit SUCCESS wait in a queue. An
 * announced stage starts a judge cooldown measured on SystemClock.elapsedRealtime; inside it no
 * stage gets through, whatever its level. Vibration goes through the system Vibrator, with a
 * stronger pattern for STRIKE_NOW. Quote pools are read round-robin, each index bounded by its own
 * pool's size.
 */
package com.pelrerio.alert

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import com.pelrerio.R
import com.pelrerio.settings.VoiceStylePack
import com.pelrerio.tracker.VoiceStage
import java.util.Locale

class AlertManager(context: Context) {

    /** One line waiting for (or handed to) TextToSpeech. */
    private class Speech(val text: String, val pitch: Float, val rate: Float, val volume: Float, val flush: Boolean)

    private val appContext: Context = context.applicationContext ?: context
    private val vibrator: Vibrator? = appContext.getSystemService(Vibrator::class.java)

    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var ttsFailed = false
    private val pendingSpeech = ArrayList<Speech>()

    /** The clip now playing; playingStageClip tells a stage clip from a quote/cheer cue. */
    private var player: MediaPlayer? = null
    private var playingStageClip = false
    private var released = false

    /** elapsedRealtime at which the judge cooldown ends; 0 = none. */
    private var cooldownUntilMs = 0L

    /** Next index per pack and pool, each kept below that pool's size. */
    private val quoteIndex = HashMap<String, Int>()

    init {
        tts = TextToSpeech(appContext) { status -> onTtsInit(status) }
        // An engine that reports SUCCESS before the constructor returns is flushed here.
        if (ttsReady) flushPending()
    }

    // ── Judged stages and cooldown ───────────────────────────────────────

    /**
     * Announces [stage] unless it is NONE or a judge cooldown is running. A lead prediction
     * announces the next stage early (GET_READY speaks the strike line). Quiet mode plays at low
     * volume with the short stage text, and with vibration on leaves a bite to vibration alone.
     * Muted plays nothing but still vibrates. Returns the stage announced, or null.
     */
    fun onJudgedStage(
        stage: VoiceStage,
        isMuted: Boolean,
        vibrationEnabled: Boolean,
        judgeIntervalMs: Long,
        quietVoiceMode: Boolean,
        isLeadPredicted: Boolean,
        styleName: VoiceStylePack
    ): VoiceStage? {
        if (released || stage == VoiceStage.NONE || isInJudgeCooldown()) return null
        val announced = if (isLeadPredicted && stage != VoiceStage.STRIKE_NOW) {
            VoiceStage.entries[stage.ordinal + 1]
        } else stage
        cooldownUntilMs = SystemClock.elapsedRealtime() + judgeIntervalMs.coerceAtLeast(0L)

        // Vibration first: it is silent and reaches the angler at once.
        if (vibrationEnabled) vibrateStage(announced)
        val vibrationOnly = quietVoiceMode && vibrationEnabled && announced == VoiceStage.BITE_DETECTED
        if (!isMuted && !vibrationOnly) {
            playStage(announced, styleName, if (quietVoiceMode) QUIET_VOLUME else 1f, quietVoiceMode)
        }
        return announced
    }

    fun isInJudgeCooldown(): Boolean =
        cooldownUntilMs > 0L && SystemClock.elapsedRealtime() < cooldownUntilMs

    /** Seconds left in the judge cooldown, rounded up; 0 when none runs. */
    fun cooldownRemainingSec(): Int {
        val left = cooldownUntilMs - SystemClock.elapsedRealtime()
        return if (cooldownUntilMs == 0L || left <= 0L) 0 else ((left + 999L) / 1000L).toInt()
    }

    fun resetCooldown() {
        cooldownUntilMs = 0L
    }

    /** Clears the cooldown and stops a stage clip still playing. */
    fun resetJudgeCycle() {
        cooldownUntilMs = 0L
        if (playingStageClip) stopPlayer()
    }

    // ── Quote pools ──────────────────────────────────────────────────────

    fun nextCompanionQuote(style: VoiceStylePack): String = nextFrom(style, "idle", style.idleCompanionQuotes)

    fun nextEmptyHookComfortQuote(style: VoiceStylePack): String =
        nextFrom(style, "empty", style.emptyHookComfortQuotes)

    fun nextCastingFrequencyQuote(style: VoiceStylePack): String =
        nextFrom(style, "cast", style.castingFrequencyQuotes)

    private fun nextFrom(style: VoiceStylePack, pool: String, quotes: List<String>): String {
        if (quotes.isEmpty()) return ""
        val key = style.name + "/" + pool
        val i = (quoteIndex[key] ?: 0) % quotes.size
        quoteIndex[key] = (i + 1) % quotes.size
        return quotes[i]
    }

    // ── Companion, cheers and previews ───────────────────────────────────

    /** Speaks an idle/companion [quote], after the pack's idle chime where it has one. */
    fun playCompanionIdle(style: VoiceStylePack, quote: String, isMuted: Boolean) {
        if (released || isMuted || quote.isBlank()) return
        playCueThenSpeak(clipOf(style, CLIP_IDLE), style, quote)
    }

    /**
     * Cheers a catch: a short buzz per streak step (at most three) when vibration is on, and unless
     * muted the pack's catch clip where it has one, then [quote] spoken.
     */
    fun playCatchCheer(styleName: VoiceStylePack, quote: String, streak: Int, isMuted: Boolean, vibrationEnabled: Boolean) {
        if (released) return
        if (vibrationEnabled) {
            val pulses = streak.coerceIn(1, 3)
            val timings = LongArray(pulses * 2) { if (it % 2 == 0) (if (it == 0) 0L else 70L) else 90L }
            val amps = IntArray(pulses * 2) { if (it % 2 == 0) 0 else 200 }
            vibrate(timings, amps)
        }
        if (isMuted || quote.isBlank()) return
        playCueThenSpeak(clipOf(styleName, CLIP_CATCH), styleName, quote)
    }

    /** Plays [stage] as the pack announces it, ignoring cooldown and mute; vibrates when asked. */
    fun previewVoiceStage(stage: VoiceStage, vibrate: Boolean, style: VoiceStylePack) {
        if (released || stage == VoiceStage.NONE) return
        if (vibrate) vibrateStage(stage)
        playStage(stage, style, 1f, shortText = false)
    }

    fun stopAllAudio() {
        stopPlayer()
        synchronized(pendingSpeech) { pendingSpeech.clear() }
        tts?.stop()
    }

    fun release() {
        if (released) return
        stopAllAudio()
        released = true
        tts?.shutdown()
        tts = null
        ttsReady = false
    }

    // ── Sound ────────────────────────────────────────────────────────────

    private fun playStage(stage: VoiceStage, style: VoiceStylePack, volume: Float, shortText: Boolean) {
        val idx = when (stage) {
            VoiceStage.BITE_DETECTED -> CLIP_BITE
            VoiceStage.GET_READY -> CLIP_READY
            else -> CLIP_STRIKE
        }
        if (startClip(clipOf(style, idx), volume, isStage = true, then = null)) return
        val text = when {
            shortText -> stage.speechText
            stage == VoiceStage.BITE_DETECTED -> style.bitePreviewText
            stage == VoiceStage.GET_READY -> style.readyPreviewText
            else -> style.strikePreviewText
        }.ifBlank { stage.speechText }
        speak(Speech(text, style.ttsPitch, style.ttsRate, volume, flush = true))
    }

    private fun playCueThenSpeak(clip: Int?, style: VoiceStylePack, text: String) {
        val speech = Speech(text, style.ttsPitch, style.ttsRate, 1f, flush = false)
        if (!startClip(clip, 1f, isStage = false) { speak(speech) }) speak(speech)
    }

    /** Starts [resId] (replacing any clip playing); false when there is none or it cannot load. */
    private fun startClip(resId: Int?, volume: Float, isStage: Boolean, then: (() -> Unit)?): Boolean {
        if (resId == null) return false
        val mp = try {
            MediaPlayer.create(appContext, resId)
        } catch (e: Exception) {
            null
        } ?: return false
        stopPlayer()
        player = mp
        playingStageClip = isStage
        mp.setVolume(volume, volume)
        mp.setOnCompletionListener { done ->
            if (player === done) {
                player = null
                playingStageClip = false
            }
            done.release()
            if (!released) then?.invoke()
        }
        return try {
            mp.start()
            true
        } catch (e: IllegalStateException) {
            stopPlayer()
            false
        }
    }

    private fun stopPlayer() {
        val mp = player ?: return
        player = null
        playingStageClip = false
        try {
            if (mp.isPlaying) mp.stop()
        } catch (_: IllegalStateException) {
        }
        mp.release()
    }

    private fun clipOf(style: VoiceStylePack, index: Int): Int? = when (style) {
        VoiceStylePack.SWEET_SISTER -> intArrayOf(
            R.raw.voice_sweet_bite, R.raw.voice_sweet_ready, R.raw.voice_sweet_strike,
            R.raw.voice_sweet_idle, R.raw.voice_sweet_catch
        )
        VoiceStylePack.PASSION_CASTER -> intArrayOf(
            R.raw.voice_caster_bite, R.raw.voice_caster_ready, R.raw.voice_caster_strike,
            R.raw.voice_caster_idle, R.raw.voice_caster_catch
        )
        VoiceStylePack.MASTER_ANGLER -> intArrayOf(
            R.raw.voice_master_bite, R.raw.voice_master_ready, R.raw.voice_master_strike,
            R.raw.voice_master_idle, R.raw.voice_master_catch
        )
        VoiceStylePack.HUMOR_BUDDY -> intArrayOf(
            R.raw.voice_buddy_bite, R.raw.voice_buddy_ready, R.raw.voice_buddy_strike,
            R.raw.voice_buddy_idle, R.raw.voice_buddy_catch
        )
        VoiceStylePack.SONAR_BEEP -> intArrayOf(
            R.raw.voice_sonar_bite, R.raw.voice_sonar_ready, R.raw.voice_sonar_strike,
            R.raw.voice_sonar_idle, R.raw.voice_sonar_catch
        )
        VoiceStylePack.CLASSIC -> intArrayOf(R.raw.voice_bite, R.raw.voice_ready, R.raw.voice_strike)
        VoiceStylePack.LOLI_GIRL, VoiceStylePack.ROYAL_SISTER -> IntArray(0)
    }.getOrNull(index)

    // ── TextToSpeech ─────────────────────────────────────────────────────

    private fun onTtsInit(status: Int) {
        if (released) return
        if (status != TextToSpeech.SUCCESS) {
            ttsFailed = true
            synchronized(pendingSpeech) { pendingSpeech.clear() }
            return
        }
        ttsReady = true
        flushPending()
    }

    /** Sets the language and speaks the lines queued before onInit. */
    private fun flushPending() {
        val engine = tts ?: return
        engine.setLanguage(Locale.CHINA)
        val queued = synchronized(pendingSpeech) { pendingSpeech.toList().also { pendingSpeech.clear() } }
        queued.forEach { say(engine, it) }
    }

    private fun speak(s: Speech) {
        val engine = tts ?: return
        if (ttsFailed) return
        if (ttsReady) {
            say(engine, s)
        } else synchronized(pendingSpeech) {
            if (s.flush) pendingSpeech.clear()
            pendingSpeech.add(s)
        }
    }

    private fun say(engine: TextToSpeech, s: Speech) {
        engine.setPitch(s.pitch)
        engine.setSpeechRate(s.rate)
        val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, s.volume) }
        val mode = if (s.flush) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
        engine.speak(s.text, mode, params, "pelrerio-" + SystemClock.elapsedRealtime())
    }

    // ── Vibration ────────────────────────────────────────────────────────

    private fun vibrateStage(stage: VoiceStage) = when (stage) {
        VoiceStage.STRIKE_NOW -> vibrate(longArrayOf(0, 400, 120, 400, 120, 600), intArrayOf(0, 255, 0, 255, 0, 255))
        VoiceStage.GET_READY -> vibrate(longArrayOf(0, 180, 120, 180), intArrayOf(0, 180, 0, 180))
        else -> vibrate(longArrayOf(0, 140), intArrayOf(0, 120))
    }

    private fun vibrate(timings: LongArray, amplitudes: IntArray) {
        val v = vibrator ?: return
        if (released || !v.hasVibrator()) return
        v.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1))
    }

    private companion object {
        const val CLIP_BITE = 0
        const val CLIP_READY = 1
        const val CLIP_STRIKE = 2
        const val CLIP_IDLE = 3
        const val CLIP_CATCH = 4
        /** Volume of stage alerts in quiet voice mode. */
        const val QUIET_VOLUME = 0.35f
    }
}
