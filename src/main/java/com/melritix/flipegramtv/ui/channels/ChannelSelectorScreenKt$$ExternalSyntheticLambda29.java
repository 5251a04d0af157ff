/*
 * Replays a call to UnsignedKt.ChannelSelectorScreen: the constructor captures thirteen arguments,
 * and invoking the function with a Composer passes them back in the same order together with that
 * composer.
 */
package com.melritix.flipegramtv.ui.channels;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;

import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.UnsignedKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ChannelSelectorScreenKt$$ExternalSyntheticLambda29 implements Function2 {
    /**
     * Fields f$0 to f$12 hold the constructor arguments one to one in parameter order and are
     * final, so every invocation reuses the same inputs.
     */
    public final List f$0;
    public final Set f$1;
    public final List f$2;
    public final boolean f$3;
    public final Function1 f$4;
    public final Function0 f$5;
    public final boolean f$6;
    public final String f$7;
    public final Function0 f$8;
    public final Function1 f$9;
    public final Function0 f$10;
    public final Function0 f$11;
    public final Modifier f$12;

    public ChannelSelectorScreenKt$$ExternalSyntheticLambda29(List list, Set set, List otherList, boolean flag, Function1 callback, Function0 action, boolean otherFlag, String text, Function0 secondAction, Function1 secondCallback, Function0 thirdAction, Function0 fourthAction, Modifier modifier, int changed) {
        this.f$0 = list;
        this.f$1 = set;
        this.f$2 = otherList;
        this.f$3 = flag;
        this.f$4 = callback;
        this.f$5 = action;
        this.f$6 = otherFlag;
        this.f$7 = text;
        this.f$8 = secondAction;
        this.f$9 = secondCallback;
        this.f$10 = thirdAction;
        this.f$11 = fourthAction;
        this.f$12 = modifier;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        // The changed-flags argument is computed from the constant 1 through
        // Updater.updateChangedFlags, not from the Integer handed to invoke, so the same flags
        // reach the screen on each replay; the result is always Unit.INSTANCE.
        UnsignedKt.ChannelSelectorScreen(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, composer, Updater.updateChangedFlags(1));
        return Unit.INSTANCE;
    }
}
