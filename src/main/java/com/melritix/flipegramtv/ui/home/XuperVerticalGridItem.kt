/*
 * Renders one cell of a lazy vertical grid of media posters and wires each card into TV focus
 * navigation. The grid calls invoke with a cell index, and invoke does four things in order: it
 * looks up the item, remembers a FocusRequester for that item, launches focus effects when the
 * item matches the last focused or pending id, and stacks focus and key modifiers before passing
 * the card and its cached actions to XuperPosterCard. Each remembered object is read from the
 * composer in a fixed order and rebuilt only when its inputs change. The order of rememberedValue
 * calls must therefore stay the same from one recomposition to the next.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusTraversalKt
import androidx.compose.ui.input.key.Key_androidKt
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.model.MediaItem
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function4

/**
 * Holds the grid's data, focus requesters and callbacks so one instance can serve as the
 * itemsIndexed content for every cell. It keeps no state of its own, and it passes its mutable
 * holders on to the effects and callbacks it builds, so those share state with the caller.
 */
class XuperVerticalGridItem(
    val items: List<MediaItem>,
    val lastFocusedMovieId: String?,
    val detailClosedEvent: Int,
    val isHomeActive: Boolean,
    val lastGridCardHandledEvent: MutableIntState,
    val lastConsumedCardRestoreEvent: Int,
    val onConsumeCardRestoreEvent: ((Int) -> Unit)?,
    val sectionType: String,
    val title: String,
    val firstGridItemRequester: FocusRequester,
    val gridColumns: Int,
    val effectiveGridState: LazyGridState,
    val sidebarFocusRequester: FocusRequester,
    val searchFilteredList: List<MediaItem>,
    val selectedLetterFilter: MutableState<String?>,
    val getItemProgress: ((MediaItem) -> WatchProgressEntity?)?,
    val onIndexFocused: ((Int) -> Unit)?,
    val onItemFocused: ((MediaItem) -> Unit)?,
    val onMovieFocused: ((MediaItem) -> Unit)?,
    val displayedMovies: List<MediaItem>,
    val onRequestEnrichment: ((MediaItem) -> Unit)?,
    val onItemClick: (MediaItem) -> Unit,
    val onItemLongClick: ((MediaItem) -> Unit)?,
    val pendingFocusItemId: MutableState<String?>,
    val selectedLetterFocusRequester: FocusRequester,
    val alphabetFocusRequester: FocusRequester,
    val selectedChipFocusRequester: FocusRequester
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    /**
     * Runs once per composed cell with the grid scope and an index. The index must lie within
     * items, because items[index] is read without a bounds check.
     */
    override operator fun invoke(
        `$this$itemsIndexed`: LazyGridItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        // $dirty merges the caller's change flags with the composer's own checks. When the 0x6
        // bits of $changed are empty, it asks whether the scope changed and sets 0x4 or 0x2. The
        // 0x30 bits do the same for index, using 0x20 or 0x10.
        var `$dirty` = `$changed`;
        if ((`$changed` and 0x6) == 0) `$dirty` = `$dirty` or
                if (`$composer`.changed(`$this$itemsIndexed`)) 0x4 else 0x2;
        if ((`$changed` and 0x30) == 0) `$dirty` = `$dirty` or
                if (`$composer`.changed(index)) 0x20 else 0x10;
        // The body is offered for skipping only when the masked flags equal 0x92. For example,
        // $changed of 0x92 already fills both fields, so $dirty stays 0x92 and the composer may
        // skip. With 0x12, where the 0x80 bit is clear, the body always runs.
        if (`$composer`.shouldExecute((`$dirty` and 0x93) != 0x92, `$dirty` and 1)) {
            val item = items[index]
            `$composer`.startReplaceGroup(-1674387493);
            // The requester is remembered per item id, so a different item landing at this index
            // gets a fresh requester instead of the old card's one.
            val idChanged = `$composer`.changed(item.id);
            var cardRequester = `$composer`.rememberedValue();
            if (idChanged || (cardRequester == Composer.Companion.Empty))
                { cardRequester = FocusRequester();
                `$composer`.updateRememberedValue(cardRequester); }
            // The cast only narrows the remembered Any? so later lines can use it as a
            // FocusRequester.
            cardRequester as FocusRequester;
            // Restores focus to this card once the detail screen has been closed
            if (lastFocusedMovieId != null && item.id == lastFocusedMovieId && detailClosedEvent > 0) {
                // Each branch opens its own replace group, which keeps the restore effect's
                // remembered slot apart from the empty branch, so toggling the condition does not
                // shift later slots.
                `$composer`.startReplaceGroup(-1674353208);
                val restoreStateChanged = `$composer`.changed(isHomeActive) or
                        `$composer`.changed(detailClosedEvent) or
                        `$composer`.changed(lastGridCardHandledEvent)
                // The effect object is rebuilt when any captured value changes. Index counts as
                // changed when the 0x30 bits hold 0x20, or when the composer reports a new index.
                // For example, $dirty with 0x20 in that field passes the second test without
                // asking the composer.
                val restoreChanged = `$composer`.changed(lastConsumedCardRestoreEvent) or
                        restoreStateChanged or
                        `$composer`.changed(onConsumeCardRestoreEvent) or
                        `$composer`.changed(cardRequester) or
                        `$composer`.changed(sectionType) or
                        `$composer`.changed(title) or
                        `$composer`.changed(item) or
                        (((`$dirty` and 0x70) xor 0x30) > 32 && `$composer`.changed(index) ||
                                (`$dirty` and 0x30) == 32) or
                        `$composer`.changed(firstGridItemRequester)
                var restoreEffect = `$composer`.rememberedValue()
                if (restoreChanged || (restoreEffect == Composer.Companion.Empty)) {
                    restoreEffect = CardRestoreEffect(isHomeActive, detailClosedEvent,
                        lastConsumedCardRestoreEvent, onConsumeCardRestoreEvent,
                        cardRequester, sectionType, title, item, index,
                        firstGridItemRequester, lastGridCardHandledEvent, null);
                    `$composer`.updateRememberedValue(restoreEffect);
                }
                // LaunchedEffect restarts whenever the item id, detailClosedEvent or isHomeActive
                // changes, so each new close event runs the effect again for the matching card.
                Updater.LaunchedEffect(item.id, detailClosedEvent, isHomeActive,
                    restoreEffect as Function2<*, *, *>, `$composer`)
                `$composer`.end(false)
            } else { `$composer`.startReplaceGroup(-1850736822); `$composer`.end(false); }
            // Moves focus to this card when it is the pending focus target
            if (pendingFocusItemId.value == item.id) {
                `$composer`.startReplaceGroup(-1673108341);
                // pendingId always equals item.id inside this branch, so the effect is keyed on
                // this item alone. When pendingFocusItemId moves away, the branch is left and the
                // effect is dropped. Setting it back to this item launches the effect anew.
                val pendingId = pendingFocusItemId.value
                val pendingChanged = `$composer`.changed(item) or
                        `$composer`.changed(cardRequester) or
                        `$composer`.changed(lastGridCardHandledEvent) or
                        `$composer`.changed(detailClosedEvent) or
                        `$composer`.changed(onConsumeCardRestoreEvent) or
                        `$composer`.changed(firstGridItemRequester)
                var focusEffect = `$composer`.rememberedValue()
                if (pendingChanged || (focusEffect == Composer.Companion.Empty)) {
                    focusEffect = FocusCombineEffect(item, cardRequester, detailClosedEvent,
                        onConsumeCardRestoreEvent, firstGridItemRequester,
                        pendingFocusItemId, lastGridCardHandledEvent, null);
                    `$composer`.updateRememberedValue(focusEffect);
                }
                Updater.LaunchedEffect(pendingId, item.id,
                    focusEffect as Function2<*, *, *>, `$composer`)
            } else { `$composer`.startReplaceGroup(-1850736822); }
            // Closes whichever pending-focus group was opened just above, on either branch.
            `$composer`.end(false)
            // With gridColumns 5, index 3 is in the top row, and index 10 is in the left column
            // because 10 % 5 is 0. Both flags are captured by the two navigation callbacks below.
            val isTopRow = index < gridColumns
            val isLeftColumn = index % gridColumns == 0
            val effectiveIndex = effectiveGridState.firstVisibleItemIndex
            // firstGridItemRequester goes on at most one card: the card at the first visible
            // index, or index 0 when that index is zero or below. When firstVisibleItemIndex is 0,
            // both tests pick the same card.
            val initialFocusModifier = (if (index == effectiveIndex ||
                    (index == 0 && effectiveIndex <= 0))
                FocusTraversalKt.focusRequester(Modifier.Companion, firstGridItemRequester)
            else Modifier.Companion)
            // The card's own requester comes first in the chain, so effects can target this exact
            // card. The shared first-item requester is added only to the chosen card.
            val cardModifier = FocusTraversalKt.focusRequester(Modifier.Companion, cardRequester)
                .then(initialFocusModifier)
            val leftColumnChanged = `$composer`.changed(isLeftColumn)
            val focusPropertiesChanged = leftColumnChanged or
                    `$composer`.changed(sidebarFocusRequester) or
                    `$composer`.changed(isTopRow) or
                    // changedInstance compares the filtered list by identity, so a new list object
                    // with the same contents still rebuilds the callback.
                    `$composer`.changedInstance(searchFilteredList) or
                    `$composer`.changed(selectedLetterFilter)
            var focusPropertiesCallback = `$composer`.rememberedValue()
            if (focusPropertiesChanged || (focusPropertiesCallback == Composer.Companion.Empty)) {
                // One callback class serves both focus properties and key handling. The trailing
                // argument tells the two uses apart: 0 here, and 1 for the key handler below.
                focusPropertiesCallback = CardModifierCallback(isLeftColumn, sidebarFocusRequester,
                    isTopRow, searchFilteredList, selectedLetterFocusRequester,
                    alphabetFocusRequester, selectedChipFocusRequester,
                    selectedLetterFilter, 0);
                `$composer`.updateRememberedValue(focusPropertiesCallback);
            }
            val focusPropertiesModifier = FocusTraversalKt.focusProperties(
                cardModifier,
                focusPropertiesCallback as Function1<*, *>
            )
            val keyLeftColumnChanged = `$composer`.changed(isLeftColumn)
            val keyEventChanged = `$composer`.changed(sidebarFocusRequester) or
                    keyLeftColumnChanged or
                    `$composer`.changed(isTopRow) or
                    `$composer`.changedInstance(searchFilteredList) or
                    `$composer`.changed(selectedLetterFilter)
            var keyEventCallback = `$composer`.rememberedValue()
            if (keyEventChanged || (keyEventCallback == Composer.Companion.Empty)) {
                keyEventCallback = CardModifierCallback(isLeftColumn, sidebarFocusRequester,
                    isTopRow, searchFilteredList, selectedLetterFocusRequester,
                    alphabetFocusRequester, selectedChipFocusRequester,
                    selectedLetterFilter, 1);
                `$composer`.updateRememberedValue(keyEventCallback);
            }
            // onPreviewKeyEvent receives keys before the card's inner content does, so this
            // callback can consume a key before anything inside XuperPosterCard sees it.
            val navModifier = Key_androidKt.onPreviewKeyEvent(
                focusPropertiesModifier,
                keyEventCallback as Function1<*, *>
            )
            // progress is null both when no lookup is supplied and when the lookup returns nothing
            // for this item.
            val progress = getItemProgress?.invoke(item)
            // For sectionType movies and title Action, the tag is GRID:movies|Action.
            val overlayTypeTag = "GRID:$sectionType|$title"
            // The focus action is rebuilt when the index, section, item, any focus callback or the
            // displayedMovies instance changes, so it does not capture a stale index after items
            // shift.
            val onFocused = (((`$dirty` and 0x70) xor 0x30) > 32 && `$composer`.changed(index) ||
                    (`$dirty` and 0x30) == 32) or
                `$composer`.changed(sectionType) or
                `$composer`.changed(item) or
                `$composer`.changed(onIndexFocused) or
                `$composer`.changed(onItemFocused) or
                `$composer`.changed(onMovieFocused) or
                `$composer`.changedInstance(displayedMovies) or
                `$composer`.changed(onRequestEnrichment)
            var cachedLambda = `$composer`.rememberedValue()
            if (onFocused || (cachedLambda == Composer.Companion.Empty)) {
                cachedLambda = CardFocusedAction(index, sectionType, item, onIndexFocused,
                    onItemFocused, onMovieFocused, displayedMovies, onRequestEnrichment)
                `$composer`.updateRememberedValue(cachedLambda);
            }
            val clickChanged = `$composer`.changed(onItemClick) or
                `$composer`.changed(item)
            var cachedLambda2 = `$composer`.rememberedValue();
            if (clickChanged || (cachedLambda2 == Composer.Companion.Empty)) {
                // Click and long click reuse one action class with different trailing arguments,
                // each in its own remembered slot.
                cachedLambda2 = ItemAction(onItemClick, item, 4);
                `$composer`.updateRememberedValue(cachedLambda2);
            }
            var cachedLambda3: Any? = null;
            // A null long-click handler opens its own empty group and leaves cachedLambda3 null,
            // so the card gets no long-click action. The distinct group keys keep the two shapes
            // from sharing slots.
            if (onItemLongClick == null)
                `$composer`.startReplaceGroup(-1667345969);
            else {
                `$composer`.startReplaceGroup(-1667345968);
                val longClickChanged = `$composer`.changed(onItemLongClick) or
                    `$composer`.changed(item)
                cachedLambda3 = `$composer`.rememberedValue();
                if (longClickChanged || (cachedLambda3 == Composer.Companion.Empty)) {
                    cachedLambda3 = ItemAction(onItemLongClick, item, 5);
                    `$composer`.updateRememberedValue(cachedLambda3);
                }
            }
            `$composer`.end(false);
            // The card receives the full modifier chain and the three cached actions. These stay
            // the same objects across recompositions unless their inputs changed.
            XuperPosterCard(item = item, modifier = navModifier,
                watchProgress = progress, overlayTypeTag = overlayTypeTag,
                onFocused = cachedLambda as Function0<Unit>,
                onClick = cachedLambda2 as Function0<Unit>,
                onLongClick = cachedLambda3 as Function0<Unit>?,
                `$composer` = `$composer`, `$changed` = 0x0);
            // Closes the item group opened before the requester was remembered.
            `$composer`.end(false);
        } else `$composer`.skipToGroupEnd();
    }
}
