/*
 * Draws one row of a lazy channel list: it looks up the channel at the given index, checks its id
 * against the captured selected and official sets, remembers toggle and repair callbacks, and
 * renders ChannelListItem. The sets, toggle callback and repair state are shared by every row.
 */
package com.melritix.flipegramtv.ui.channels;

import androidx.compose.foundation.lazy.LazyItemScopeImpl;
import androidx.compose.runtime.Composer$Companion;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.MutableState;

import com.melritix.flipegramtv.data.telegram.TelegramChatInfo;

import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.UnsignedKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

import okhttp3.internal.http2.Http2Connection$ReaderRunnable;

public final class ChannelSelectorScreenKt$ChannelSelectorScreen$lambda$253$lambda$170$lambda$169$lambda$168$$inlined$items$3 implements Function4 {
    public final List $items;
    public final Set $selectedIds$inlined;
    public final Set $officialIds$inlined;
    public final Function1 $onToggleChannel$inlined;
    public final MutableState $channelToRepair$delegate$inlined;

    public ChannelSelectorScreenKt$ChannelSelectorScreen$lambda$253$lambda$170$lambda$169$lambda$168$$inlined$items$3(List items, Set selectedIds, Set officialIds, Function1 onToggleChannel, MutableState channelToRepair) {
        this.$items = items;
        this.$selectedIds$inlined = selectedIds;
        this.$officialIds$inlined = officialIds;
        this.$onToggleChannel$inlined = onToggleChannel;
        this.$channelToRepair$delegate$inlined = channelToRepair;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3, Object obj4) {
        LazyItemScopeImpl itemScope = (LazyItemScopeImpl) obj;
        int index = ((Number) obj2).intValue();
        ComposerImpl composer = (ComposerImpl) obj3;
        int dirty = ((Number) obj4).intValue();
        // Mask 6 covers the item scope and mask 48 the index; each gets 4 or 32 when the composer
        // reports a change, else 2 or 16.
        if ((dirty & 6) == 0) {
            dirty |= (composer.changed(itemScope) ? 4 : 2);
        }

        if ((dirty & 48) == 0) {
            dirty |= (composer.changed(index) ? 32 : 16);
        }

        // Example: incoming 128 with scope and index unchanged becomes 128|2|16 = 146, so the
        // second argument is false; incoming 0 gives 18, so it is true.
        if (composer.shouldExecute(dirty & 1, (dirty & 147) != 146)) {
            // index must lie within $items, or get throws.
            TelegramChatInfo channel = (TelegramChatInfo)this.$items.get(index);
            boolean isSelected = this.$selectedIds$inlined.contains(channel.getId());
            boolean isOfficial = this.$officialIds$inlined.contains(channel.getId());
            composer.startReplaceGroup(-1177693389);
            // The bitwise | keeps both changed() calls running on every pass, so the composer
            // reads its slots in the same order each time.
            boolean toggleChanged = composer.changed(this.$onToggleChannel$inlined) | composer.changed(channel);
            Object toggleValue = composer.rememberedValue();
            // The toggle callback is rebuilt on first composition (slot Empty) or when the
            // callback or channel changed; otherwise the remembered one is reused.
            if(toggleChanged || toggleValue == Composer$Companion.Empty) {
                toggleValue = new Http2Connection$ReaderRunnable(this.$onToggleChannel$inlined, 1, channel);
                composer.updateRememberedValue(toggleValue);
            }

            Object onToggle = toggleValue;
            boolean channelChanged = composer.changed(channel);
            Object onRepair = composer.rememberedValue();
            if(channelChanged || onRepair == Composer$Companion.Empty) {
                onRepair = new Http2Connection$ReaderRunnable(channel, 2, this.$channelToRepair$delegate$inlined);
                composer.updateRememberedValue(onRepair);
            }

            UnsignedKt.ChannelListItem(channel, isSelected, isOfficial, ((Function0)onToggle), ((Function0)onRepair), composer, 0);
            // Closes the group opened by startReplaceGroup; the skip branch opens none.
            composer.end(false);
        }
        else {
            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }
}
