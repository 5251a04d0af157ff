/*
 * Sets a graphics layer's alpha from a fixed flag and a Boolean state, giving full opacity when
 * either is true.
 */
package com.melritix.flipegramtv.ui.channels;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.graphics.ReusableGraphicsLayerScope;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ChannelSelectorScreenKt$$ExternalSyntheticLambda56 implements Function1 {
    public final boolean f$0;
    public final MutableState f$1;

    public ChannelSelectorScreenKt$$ExternalSyntheticLambda56(MutableState mutableState, boolean opaque) {
        this.f$0 = opaque;
        this.f$1 = mutableState;
    }

    @Override
    public final Object invoke(Object obj) {
        ReusableGraphicsLayerScope scope = (ReusableGraphicsLayerScope) obj;
        // Example: flag false and state false give 0.55; flag true skips reading the state. The
        // state must hold a Boolean, or the cast fails.
        scope.setAlpha((this.f$0 || ((Boolean) this.f$1.getValue()).booleanValue()) ? 1.0f : 0.55f);
        return Unit.INSTANCE;
    }
}
