/*
 * Keeps every XuperContentFeed argument: item lists, the featured item, colour, saved ids, focus
 * requesters, per-item callbacks, labels, selection indices, list states and the letter index.
 * invoke replays them in a single call. Nothing is computed here, so a restart shows exactly the
 * values held when this object was built.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.focus.FocusRequester
import com.melritix.flipegramtv.data.model.MediaItem

// Recomposes XuperContentFeed with the arguments it was first called with.
class XuperContentFeedRestartLambda(
    val feedItems: List<MediaItem>,
    val secondaryItems: List<MediaItem>,
    val onItemSelected: (MediaItem) -> Unit,
    val featuredItem: MediaItem,
    val heroColor: Long,
    val savedIds: Set<String>,
    val heroFocusRequester: FocusRequester,
    val rowsFocusRequester: FocusRequester,
    val sideFocusRequester: FocusRequester,
    val onItemFocused: (MediaItem) -> Unit,
    val onItemClicked: (MediaItem) -> Unit,
    val onItemPlay: (MediaItem) -> Unit,
    val onItemDetails: (MediaItem) -> Unit,
    val onItemSave: (MediaItem) -> Unit,
    val onItemUnsave: (MediaItem) -> Unit,
    val onItemRemove: (MediaItem) -> Unit,
    val onItemOpen: (MediaItem) -> Unit,
    val onItemOptions: (MediaItem) -> Unit,
    val onItemShare: (MediaItem) -> Unit,
    val onItemMarkWatched: (MediaItem) -> Unit,
    val onItemLongPress: (MediaItem) -> Unit,
    val heroLabel: String,
    val onHeroAction: () -> Unit,
    val title: String,
    val subtitle: String,
    val onRowFocused: (Int) -> Unit,
    val onColumnFocused: (Int) -> Unit,
    val onTabSelected: (Int) -> Unit,
    val selectedRow: Int,
    val selectedColumn: Int,
    val feedListState: LazyListState,
    val railListState: LazyListState,
    val letterIndex: Map<Char, Int>,
    val selectedLetterIndex: Int,
    val onLetterSelected: (Char?) -> Unit,
    val focusedIndex: Int,
    val onFocusedIndexChanged: (Int) -> Unit,
    val isHeroVisible: Boolean,
    changed: Int
) : Function2<Composer, Int, Unit> {
    // Each invocation composes the feed from the stored values, using the composer supplied by the
    // caller.
    override fun invoke(composer: Composer, changedFlags: Int) {
        // The flags come from a fixed constant passed through updateChangedFlags, so every restart
        // uses the same value whatever changedFlags holds.
        val updatedFlags = updateChangedFlags(114819073)
        // All arguments are positional, and many adjacent ones share the type (MediaItem) -> Unit
        // or Int. A swap would still compile but route a callback or an index to the wrong
        // parameter, so this order must stay in step with XuperContentFeed's parameter list.
        XuperContentFeed(
            this.feedItems,
            this.secondaryItems,
            this.onItemSelected,
            this.featuredItem,
            this.heroColor,
            this.savedIds,
            this.heroFocusRequester,
            this.rowsFocusRequester,
            this.sideFocusRequester,
            this.onItemFocused,
            this.onItemClicked,
            this.onItemPlay,
            this.onItemDetails,
            this.onItemSave,
            this.onItemUnsave,
            this.onItemRemove,
            this.onItemOpen,
            this.onItemOptions,
            this.onItemShare,
            this.onItemMarkWatched,
            this.onItemLongPress,
            this.heroLabel,
            this.onHeroAction,
            this.title,
            this.subtitle,
            this.onRowFocused,
            this.onColumnFocused,
            this.onTabSelected,
            this.selectedRow,
            this.selectedColumn,
            this.feedListState,
            this.railListState,
            this.letterIndex,
            this.selectedLetterIndex,
            this.onLetterSelected,
            this.focusedIndex,
            this.onFocusedIndexChanged,
            this.isHeroVisible,
            composer, updatedFlags)
    }
}
