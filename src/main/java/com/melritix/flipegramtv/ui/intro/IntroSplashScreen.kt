package com.melritix.flipegramtv.ui.intro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melritix.flipegramtv.ui.theme.TeveBackground
import com.melritix.flipegramtv.ui.theme.TeveCyanAccent
import com.melritix.flipegramtv.ui.theme.TevePurplePrimary
import com.melritix.flipegramtv.ui.theme.TeveTextPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The intro shown while the app starts: the title over a light line that grows under it, with the
 * intro sound when isAudioEnabled. It leaves (zoom and fade, then onFinish) once the sound has
 * played and the catalog is ready, after the 10 s safety timeout, or when a confirm or back key is
 * released with the catalog ready.
 */
@Composable
fun IntroSplashScreen(
    isCatalogReady: Boolean,
    isAudioEnabled: Boolean,
    isTvMode: Boolean,
    title: String,
    onFinish: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val hasFinishedTriggered = remember { mutableStateOf(false) }
    val isIntroAudioCompleted = remember { mutableStateOf(false) }
    val isSoundPlaying = remember { mutableStateOf(false) }
    val isTimeoutElapsed = remember { mutableStateOf(false) }
    val isExiting = remember { mutableStateOf(false) }
    val exitScale = remember { Animatable(1f) }
    val exitAlpha = remember { Animatable(1f) }
    val lineAlpha = remember { Animatable(0f) }
    val lineWidth = remember { Animatable(0f) }
    val titleScale = remember { Animatable(1f) }
    val focusRequester = remember { FocusRequester() }

    DisposableEffect(Unit) {
        if (isAudioEnabled) {
            isSoundPlaying.value = IntroSoundManager.INSTANCE.play(context) { isIntroAudioCompleted.value = true }
        }
        IntroSoundDisposable()
    }
    LaunchedEffect(Unit) { markTimeoutElapsed(isTimeoutElapsed) }
    LaunchedEffect(Unit) {
        startLineAlpha(lineAlpha)
        revealLineAlpha(lineAlpha)
        expandLine(lineWidth)
        holdLineAlpha(lineAlpha)
        pulseLineAlpha(titleScale)
        // Without a sound playing, the end of the animation stands for the end of the audio track.
        if (!isSoundPlaying.value) isIntroAudioCompleted.value = true
    }
    LaunchedEffect(isCatalogReady, isIntroAudioCompleted.value, isTimeoutElapsed.value) {
        checkCinematicExit(
            isCatalogReady, hasFinishedTriggered, isIntroAudioCompleted, isTimeoutElapsed,
            scope, isExiting, onFinish, exitScale, exitAlpha
        )
    }
    LaunchedEffect(isExiting.value) {
        if (isExiting.value) fadeLineOut(lineAlpha)
    }
    LaunchedEffect(Unit) {
        try {
            focusRequester.requestFocus()
        } catch (e: IllegalStateException) {
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(TeveBackground)
            .focusRequester(focusRequester)
            .onKeyEvent(
                IntroSplashScreenKeyListener(
                    isCatalogReady, isExiting, scope, hasFinishedTriggered, onFinish, exitScale, exitAlpha
                )
            )
            .focusable(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.graphicsLayer {
                scaleX = exitScale.value
                scaleY = exitScale.value
                alpha = exitAlpha.value
            },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                modifier = Modifier.graphicsLayer {
                    scaleX = titleScale.value
                    scaleY = titleScale.value
                },
                color = TeveTextPrimary,
                fontSize = if (isTvMode) 64.sp else 40.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 4.sp
            )
            Spacer(modifier = Modifier.height(18.dp))
            Box(
                modifier = Modifier
                    .width(lineWidth.value.dp)
                    .height(3.dp)
                    .alpha(lineAlpha.value.coerceIn(0f, 1f))
                    .background(Brush.horizontalGradient(listOf(TevePurplePrimary, TeveCyanAccent)))
            )
        }
    }
}

/**
 * Starts the exit once: zooms the intro in while it fades out, then calls onFinish. Later calls do
 * nothing.
 */
internal fun triggerCinematicExit(
    scope: CoroutineScope,
    hasFinishedTriggered: MutableState<Boolean>,
    isExiting: MutableState<Boolean>,
    onFinish: () -> Unit,
    exitScale: Animatable<Float, AnimationVector1D>,
    exitAlpha: Animatable<Float, AnimationVector1D>,
) {
    if (hasFinishedTriggered.value) return
    hasFinishedTriggered.value = true
    isExiting.value = true
    scope.launch {
        launch { exitScale.animateTo(1.15f, tween(600, easing = FastOutSlowInEasing)) }
        exitAlpha.animateTo(0f, tween(600, easing = LinearEasing))
        onFinish()
    }
}
