package com.melritix.flipegramtv.ui.intro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Reads the current state values on every call; safe to call repeatedly.
 */
internal fun checkCinematicExit(
    isCatalogReady: Boolean,
    hasFinishedTriggered: MutableState<Boolean>,
    isIntroAudioCompleted: MutableState<Boolean>,
    isTimeoutElapsed: MutableState<Boolean>,
    scope: CoroutineScope,
    isExiting: MutableState<Boolean>,
    onFinish: () -> Unit,
    exitScale: Animatable<Float, AnimationVector1D>,
    exitAlpha: Animatable<Float, AnimationVector1D>,
) {
    /*
     * This ensures we exit when both the audio track AND the data are ready,
     * or when the safety timeout triggers.
     */
    if (!hasFinishedTriggered.value && ((isIntroAudioCompleted.value && isCatalogReady) || isTimeoutElapsed.value)) {
        // An elapsed timeout exits even if the audio never completes or the catalog never becomes
        // ready.
        triggerCinematicExit(scope, hasFinishedTriggered, isExiting, onFinish, exitScale, exitAlpha)
    }
}
