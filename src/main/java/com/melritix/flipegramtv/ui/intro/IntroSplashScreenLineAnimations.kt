package com.melritix.flipegramtv.ui.intro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun startLineAlpha(lineAlpha: Animatable<Float, AnimationVector1D>) {
    lineAlpha.animateTo(0.25f, tween(400, easing = LinearEasing))
}

internal suspend fun revealLineAlpha(lineAlpha: Animatable<Float, AnimationVector1D>) {
    lineAlpha.animateTo(1f, tween(500, easing = FastOutSlowInEasing))
}

/**
 * If revealLineAlpha already reached 1, this changes nothing and acts as a 700 ms hold.
 */
internal suspend fun holdLineAlpha(lineAlpha: Animatable<Float, AnimationVector1D>) {
    lineAlpha.animateTo(1f, tween(700, easing = FastOutSlowInEasing))
}

/**
 * Targets 600, so whatever reads this Animatable must accept values far beyond 0..1.
 */
internal suspend fun expandLine(lineAlpha: Animatable<Float, AnimationVector1D>) {
    lineAlpha.animateTo(600f, tween(800, easing = FastOutSlowInEasing))
}

/**
 * Overshoots 1 by 8% over 350 ms.
 */
internal suspend fun pulseLineAlpha(lineAlpha: Animatable<Float, AnimationVector1D>) {
    lineAlpha.animateTo(1.08f, tween(350, easing = FastOutSlowInEasing))
}

internal suspend fun fadeLineOut(lineAlpha: Animatable<Float, AnimationVector1D>) {
    lineAlpha.animateTo(0f, tween(350, easing = LinearEasing))
}
