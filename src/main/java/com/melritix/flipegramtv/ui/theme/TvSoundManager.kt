package com.melritix.flipegramtv.ui.theme

import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log

/**
 * Short remote-control sounds: a move tick when focus lands on a control and a confirm tone when
 * one is selected. isSoundEnabled mirrors the "pref_navigation_sounds" setting.
 */
object TvSoundManager {
    private const val TAG = "TvSoundManager"

    @Volatile
    var isSoundEnabled: Boolean = true

    /** Made on first use; null where the device refuses a tone generator. */
    val toneGen: ToneGenerator? by lazy {
        try {
            ToneGenerator(AudioManager.STREAM_SYSTEM, 40)
        } catch (e: RuntimeException) {
            Log.w(TAG, "ToneGenerator no disponible", e)
            null
        }
    }

    fun playMoveSound() = play(ToneGenerator.TONE_PROP_BEEP, 30)

    fun playSelectSound() = play(ToneGenerator.TONE_PROP_ACK, 70)

    private fun play(tone: Int, durationMs: Int) {
        if (!isSoundEnabled) return
        try {
            toneGen?.startTone(tone, durationMs)
        } catch (e: RuntimeException) {
            // A failed tone never blocks navigation.
        }
    }
}
