/*
 * Builds three composable lambdas once, when the class loads, each pairing a fixed key with a
 * content function, so every read of a field returns the same instance.
 */
package com.melritix.flipegramtv.ui.player.v2;

import androidx.compose.foundation.text.AndroidCursorHandle_androidKt$$ExternalSyntheticLambda4;
import androidx.compose.runtime.internal.ComposableLambdaImpl;

import com.melritix.flipegramtv.ui.theme.TvSoundFeedbackKt$$ExternalSyntheticLambda0;

public abstract class ComposableSingletons$VideoPlayerScreenV2Kt {
    public static final ComposableLambdaImpl _lambda$_246918065;
    public static final ComposableLambdaImpl lambda$1393255480;
    public static final ComposableLambdaImpl _lambda$_328120329;

    static {
        AndroidCursorHandle_androidKt$$ExternalSyntheticLambda4 lambda = new AndroidCursorHandle_androidKt$$ExternalSyntheticLambda4(29);
        _lambda$_246918065 = new ComposableLambdaImpl(-246918065, lambda, false);
        // The TvSoundFeedbackKt index picks which branch of its switch runs: 1 draws the plain
        // "Cancelar" label and 2 draws a bold 15 sp label.
        TvSoundFeedbackKt$$ExternalSyntheticLambda0 lambda1 = new TvSoundFeedbackKt$$ExternalSyntheticLambda0(1);
        lambda$1393255480 = new ComposableLambdaImpl(1393255480, lambda1, false);
        TvSoundFeedbackKt$$ExternalSyntheticLambda0 lambda2 = new TvSoundFeedbackKt$$ExternalSyntheticLambda0(2);
        _lambda$_328120329 = new ComposableLambdaImpl(-328120329, lambda2, false);
    }
}
