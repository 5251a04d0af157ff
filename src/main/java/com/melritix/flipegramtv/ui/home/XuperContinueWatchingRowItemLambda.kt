/*
 * Renders the continue-watching row inside a lazy list item. Three of the stored callbacks are
 * wrapped in remembered adapters before everything is handed to XuperContinueWatchingRow. Play and
 * focus each get their own wrapper, while removal is built from onRemove and onRefresh together.
 * Remembered slots are read by position on every execution, so the three remember blocks must keep
 * this sequence and none may be made conditional.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.layout.`OffsetKt$$ExternalSyntheticLambda0`
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.snapshots.`SnapshotKt$$ExternalSyntheticLambda0`
import androidx.compose.ui.focus.FocusRequester
import com.melritix.flipegramtv.data.model.MediaItem

// Lazy list item that shows the continue-watching row; its callbacks are remembered per input.
class XuperContinueWatchingRowItemLambda(val items: List<MediaItem>, val allItems: List<MediaItem>, val rowFocusRequester: FocusRequester, val heroFocusRequester: FocusRequester, val nextFocusRequester: FocusRequester, val onPlay: (MediaItem) -> Unit, val onFocus: (MediaItem) -> Unit, val onRemove: (MediaItem) -> Unit, val onRefresh: (MediaItem) -> Unit, val title: String, val emptyText: String, val focusedRow: Int, val focusedColumn: Int, val listState: LazyListState, val scrollIndex: Int, val onScrollIndexChanged: (Int) -> Unit, val isVisible: Boolean) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, changed: Int) {
        // The masked flags are compared with 16. Together with the low bit passed on,
        // shouldExecute decides whether this item must run or may skip.
        val parametersChanged = (changed and 0x11) != 16
        if (composer.shouldExecute(parametersChanged, changed and 1)) {
            val play = this.onPlay
            val playChanged = composer.changed(play)
            var playAction = composer.rememberedValue()
            // Composer.Empty means nothing is stored yet, as on first composition. Otherwise the
            // wrapper is rebuilt only when onPlay differs by equality from the recorded value.
            if (playChanged || playAction === Composer.Empty) {
                playAction = `OffsetKt$$ExternalSyntheticLambda0`(3, play)
                composer.updateRememberedValue(playAction)
            }
            val onPlayItem = playAction as (MediaItem) -> Unit
            val focus = this.onFocus
            val focusChanged = composer.changed(focus)
            var focusAction = composer.rememberedValue()
            if (focusChanged || focusAction === Composer.Empty) {
                focusAction = `OffsetKt$$ExternalSyntheticLambda0`(4, focus)
                composer.updateRememberedValue(focusAction)
            }
            val onFocusItem = focusAction as (MediaItem) -> Unit
            val remove = this.onRemove
            val refresh = this.onRefresh
            // or, not ||, is used so both changed calls always run and each records its current
            // value. Short-circuiting would leave onRefresh unrecorded whenever onRemove changed.
            val removeInvalid = composer.changed(remove) or composer.changed(refresh)
            var removeAction = composer.rememberedValue()
            if (removeInvalid || removeAction === Composer.Empty) {
                removeAction = `SnapshotKt$$ExternalSyntheticLambda0`(remove, refresh, 3)
                composer.updateRememberedValue(removeAction)
            }
            val onRemoveItem = removeAction as (MediaItem) -> Unit
            // Every other value goes through exactly as stored; only the three wrapped callbacks
            // are replaced.
            XuperContinueWatchingRow(this.items, this.allItems, this.rowFocusRequester, this.heroFocusRequester, this.nextFocusRequester, onPlayItem, onFocusItem, onRemoveItem, this.title, this.emptyText, this.focusedRow, this.focusedColumn, this.listState, this.scrollIndex, this.onScrollIndexChanged, this.isVisible, composer, 384)
        } else {
            // When skipping, the previously composed row and its remembered wrappers are kept as
            // they are.
            composer.skipToGroupEnd()
        }
    }
}
