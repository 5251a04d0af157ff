package com.melritix.flipegramtv.ui.intro

import androidx.compose.runtime.DisposableEffectResult

internal class IntroSoundDisposable : DisposableEffectResult {
    /**
     * Releases the intro sound whenever this effect is disposed or restarted.
     */
    override fun dispose() = IntroSoundManager.INSTANCE.release()
}
