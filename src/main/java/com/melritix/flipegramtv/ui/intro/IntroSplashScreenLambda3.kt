package com.melritix.flipegramtv.ui.intro

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Holds the splash arguments so the composable can be invoked later; invoke passes every field
 * through unchanged.
 */
internal class IntroSplashScreenLambda3(
    private val isCatalogReady: Boolean,
    private val isAudioEnabled: Boolean,
    private val isTvMode: Boolean,
    private val title: String,
    private val onFinish: () -> Unit,
    private val modifier: Modifier,
) {
    @Composable
    operator fun invoke() {
        IntroSplashScreen(
            isCatalogReady = isCatalogReady,
            isAudioEnabled = isAudioEnabled,
            isTvMode = isTvMode,
            title = title,
            onFinish = onFinish,
            modifier = modifier
        )
    }
}
