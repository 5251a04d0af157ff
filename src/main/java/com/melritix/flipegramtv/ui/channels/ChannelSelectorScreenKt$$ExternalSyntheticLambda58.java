/*
 * Replays a call to UnsignedKt.ChannelListItem with the captured chat info, two flags and two
 * callbacks, using the Composer passed to invoke.
 */
package com.melritix.flipegramtv.ui.channels;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.Updater;

import com.melritix.flipegramtv.data.telegram.TelegramChatInfo;

import kotlin.Unit;
import kotlin.UnsignedKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ChannelSelectorScreenKt$$ExternalSyntheticLambda58 implements Function2 {
    public final TelegramChatInfo f$0;
    public final boolean f$1;
    public final boolean f$2;
    public final Function0 f$3;
    public final Function0 f$4;

    /**
     * Arguments are stored in f$0 to f$4 in parameter order, which is the order in which
     * ChannelListItem receives them.
     */
    public ChannelSelectorScreenKt$$ExternalSyntheticLambda58(TelegramChatInfo telegramChatInfo, boolean isSelected, boolean isOfficial, Function0 onToggle, Function0 onRepair, int changed) {
        this.f$0 = telegramChatInfo;
        this.f$1 = isSelected;
        this.f$2 = isOfficial;
        this.f$3 = onToggle;
        this.f$4 = onRepair;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        // Flags come from Updater.updateChangedFlags(1) whatever Integer is passed in, and the
        // result is always Unit.INSTANCE.
        UnsignedKt.ChannelListItem(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, composer, Updater.updateChangedFlags(1));
        return Unit.INSTANCE;
    }
}
