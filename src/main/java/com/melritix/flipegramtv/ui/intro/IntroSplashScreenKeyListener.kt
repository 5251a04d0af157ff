package com.melritix.flipegramtv.ui.intro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

internal class IntroSplashScreenKeyListener(
    private val isCatalogReady: Boolean,
    private val isExiting: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val hasFinishedTriggered: MutableState<Boolean>,
    private val onFinish: () -> Unit,
    private val exitScale: Animatable<Float, AnimationVector1D>,
    private val exitAlpha: Animatable<Float, AnimationVector1D>,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(event: androidx.compose.ui.input.key.KeyEvent): Boolean {
        val nativeKeyEvent = event.nativeKeyEvent
        // Acts on key release only, so repeated KeyDown events from a held key never start the
        // exit.
        if (event.type == KeyEventType.KeyUp) {
            val key = Key(nativeKeyEvent.keyCode)
            if (key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter || key == Key.Back || key == Key.Escape) {
                // Skipping is refused until the catalog is ready and ignored while an exit is
                // already running.
                if (isCatalogReady && !isExiting.value) {
                    triggerCinematicExit(scope, hasFinishedTriggered, isExiting, onFinish, exitScale, exitAlpha)
                    return true
                }
            }
        }
        // Unhandled keys, including Back before the catalog is ready, propagate to other handlers.
        return false
    }
}
