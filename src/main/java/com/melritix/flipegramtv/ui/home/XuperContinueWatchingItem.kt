/*
 * Renders one card of the continue-watching row as the item-content lambda of a lazy list, called
 * with the item scope, an index into items, a composer and change flags. For the entry at that
 * index it remembers a focus requester and a boolean state, both keyed on mediaId. Only the card
 * whose index equals targetIndex launches the resume and sidebar effects, and only when their
 * event counters are positive. It then builds the card's focus modifier chain and key handler from
 * the neighbouring requesters and hands these, with remembered callbacks, to XuperContinueCard.
 * Remembered slots are read in a fixed order, so the remember steps must keep their order between
 * compositions.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent

import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.ui.detail.MovieDetailScreenCallback

import kotlin.Function4
import kotlin.Unit
import kotlin.coroutines.Continuation

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the row's data, requesters and callbacks so the list can call invoke once per index; idx
 * indexes items, while displayHistory only bounds the entry-card index computed below.
 */
class XuperContinueWatchingItem(
    private val items: List<WatchProgressEntity>,
    private val targetIndex: Int,
    private val detailClosedEvent: Int,
    private val isHomeActive: Boolean,
    private val lastContinueHandledEventDelegate: MutableIntState,
    private val lastConsumedCardRestoreEvent: Int,
    private val onConsumeCardRestoreEvent: (String?) -> Unit,
    private val firstCardFocusRequester: FocusRequester?,
    private val sidebarRestoreEvent: Int,
    private val rowListState: LazyListState,
    private val displayHistory: List<WatchProgressEntity>,
    private val upFocusRequester: FocusRequester?,
    private val leftFocusRequester: FocusRequester?,
    private val categories: List<CategoryRowUiModel>,
    private val onCardFocused: (String?) -> Unit,
    private val onResumeClick: (String?) -> Unit,
    private val onDeleteClick: (String?) -> Unit
) : Function4<LazyItemScope, Int, Composer?, Int, Unit> {

    /**
     * Returns after running the body when inputs may have changed, otherwise skips the whole group
     * so the earlier output is kept.
     */
    override fun invoke(item: LazyItemScope, index: Int, composer: Composer?, changed: Int) {
        var dirty = changed
        val entry = item as LazyItemScope
        val idx = index
        val composerImpl = composer as ComposerImpl
        val modifierChanged = changed
        // When the caller's flags leave a parameter's state unknown, the composer is asked: the
        // scope records 4 if changed or 2 if the same, and the index records 32 or 16.
        if ((modifierChanged and 6) == 0) dirty = dirty or (if (composerImpl.changed(entry)) 4 else 2)
        if ((modifierChanged and 48) == 0) dirty = dirty or (if (composerImpl.changed(idx)) 32 else 16)
        // The body is skipped only when the masked flags equal 146 exactly, meaning both
        // same-value bits are set, bit 128 came in from the caller and bit 1 is clear.
        if (composerImpl.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            // An idx outside items throws here, so the list must be sized from items.
            val detailRestoreCursor = items[idx]
            // This group stays open until the end call just before return, and each branch group
            // below is closed before the next one starts.
            composerImpl.startReplaceGroup(1561228052)
            val afterC = composerImpl.changed(detailRestoreCursor.mediaId)
            // A rememberedValue equal to Composer.Empty means the slot was never filled, so a new
            // requester is stored; a changed mediaId also replaces it, giving each entry its own
            // requester.
            var focusRestoreEventDelegate = composerImpl.rememberedValue()
            val restoreEventDelegate = Composer.Companion.Empty
            val detailRestoreEventDelegate = if (afterC || focusRestoreEventDelegate === restoreEventDelegate) {
                val fr = androidx.compose.ui.focus.FocusRequester()
                composerImpl.updateRememberedValue(fr)
                fr
            } else {
                focusRestoreEventDelegate as androidx.compose.ui.focus.FocusRequester
            }
            // Only the target card runs the focus-restore effects, so at most one card per row
            // launches them in a composition.
            val pendingFocusRestore = targetIndex == idx

            val afterChanged = composerImpl.changed(detailRestoreCursor.mediaId)
            var detailCloseFocusDelegate = composerImpl.rememberedValue()
            // A fresh false state is stored whenever mediaId changes, and it is shared by the
            // resume effect and the title callback below.
            val detailCloseCursor = if (afterChanged || detailCloseFocusDelegate === restoreEventDelegate) {
                val st = androidx.compose.runtime.mutableStateOf(false)
                composerImpl.updateRememberedValue(st)
                st
            } else {
                detailCloseFocusDelegate as androidx.compose.runtime.MutableState<Boolean>
            }

            val detailWasOpen = isHomeActive

            // A detailClosedEvent of zero or less never launches the effect, even on the target
            // card.
            if (pendingFocusRestore && detailClosedEvent > 0) {
                composerImpl.startReplaceGroup(1561360018)
                val restoreEffect = detailClosedEvent
                val restoreEffectArg = isHomeActive
                // The index counts as changed without asking the composer when its dirty bits read
                // 32, and as unchanged when they read 16; only when neither bit is set is the
                // composer asked.
                val restoreEffectChanged = composerImpl.changed(isHomeActive) or
                        composerImpl.changed(detailClosedEvent) or
                        composerImpl.changed(lastContinueHandledEventDelegate) or
                        composerImpl.changed(lastConsumedCardRestoreEvent) or
                        composerImpl.changed(detailRestoreEventDelegate) or
                        composerImpl.changed(detailCloseCursor) or
                        composerImpl.changed(onConsumeCardRestoreEvent) or
                        composerImpl.changed(detailRestoreCursor) or
                        ((((dirty and 112) xor 48) > 32 && composerImpl.changed(idx)) || (dirty and 48) == 32) or
                        composerImpl.changed(firstCardFocusRequester)

                var detailRestoreFrameDelegate = composerImpl.rememberedValue()
                // The effect block is rebuilt when any captured input changes, so the coroutine
                // that runs next sees current values.
                if (restoreEffectChanged || detailRestoreFrameDelegate === restoreEventDelegate) {
                    val effect = XuperContinueWatchingResumeEffect(
                        isHomeActive = detailWasOpen,
                        restoreEventCursor = detailClosedEvent,
                        lastConsumedCardRestoreEvent = lastConsumedCardRestoreEvent,
                        handledContinueRestoreEventDelegate = detailRestoreEventDelegate,
                        onConsumeCardRestoreEvent = onConsumeCardRestoreEvent,
                        detailRestoreCursor = detailRestoreCursor,
                        index = idx,
                        firstCardFocusRequester = firstCardFocusRequester,
                        detailRestoreEventDelegate = lastContinueHandledEventDelegate,
                        detailCloseFocusDelegate = detailCloseCursor,
                        continuation = null
                    )
                    composerImpl.updateRememberedValue(effect)
                    detailRestoreFrameDelegate = effect
                }
                // Keyed on detailClosedEvent and isHomeActive, the coroutine is cancelled and
                // relaunched when either key changes, but not when only the captured block
                // changes.
                androidx.compose.runtime.Updater.LaunchedEffect(
                    restoreEffect,
                    restoreEffectArg,
                    detailRestoreFrameDelegate as Function2<CoroutineScope, Continuation<Unit>, Any?>,
                    composerImpl
                ) as Unit
            } else {
                // An empty group on this path keeps the group structure the same shape as the
                // effect path, so both are closed by the same end call.
                composerImpl.startReplaceGroup(1291890751)
            }
            composerImpl.end(false)

            // Sidebar scroll-restore state, saved per mediaId.
            val sidebarKey = detailRestoreCursor.mediaId
            // The initializer lambda is remembered once so rememberSaveable gets a stable factory;
            // it starts the saved value at -1.
            var sidebarScrollInit = composerImpl.rememberedValue()
            if (sidebarScrollInit === restoreEventDelegate) {
                sidebarScrollInit = { mutableIntStateOf(-1) }
                composerImpl.updateRememberedValue(sidebarScrollInit)
            }
            // Because mediaId is the input, the saved int is reset to -1 when the card shows a
            // different entry, and it survives activity recreation through saved state.
            val scrollFrameDelegate = androidx.compose.runtime.saveable.rememberSaveable(
                arrayOf<Any?>(sidebarKey),
                sidebarScrollInit as () -> MutableIntState,
                composerImpl,
                48
            ) as MutableIntState
            val historyScrollState = rowListState

            // The sidebar restore runs under the same target-card rule, driven by its own counter,
            // which must also be above zero.
            if (pendingFocusRestore && sidebarRestoreEvent > 0) {
                composerImpl.startReplaceGroup(1563679283)
                val sidebarEffect = sidebarRestoreEvent
                val sidebarEffectArg = isHomeActive
                val sidebarEffectChanged = composerImpl.changed(isHomeActive) or
                        composerImpl.changed(sidebarRestoreEvent) or
                        composerImpl.changed(scrollFrameDelegate) or
                        composerImpl.changed(targetIndex) or
                        composerImpl.changed(historyScrollState) or
                        composerImpl.changed(detailRestoreEventDelegate) or
                        composerImpl.changed(detailRestoreCursor) or
                        ((((dirty and 112) xor 48) > 32 && composerImpl.changed(idx)) || (dirty and 48) == 32) or
                        composerImpl.changed(firstCardFocusRequester)

                var detailRestoreFrameDelegate2 = composerImpl.rememberedValue()
                if (sidebarEffectChanged || detailRestoreFrameDelegate2 === restoreEventDelegate) {
                    // The sidebar effect gets the row's list state, the saved scroll int and this
                    // card's requester, so it can act on the row as well as this card.
                    val effect = XuperContinueWatchingSidebarEffect(
                        isHomeActive = detailWasOpen,
                        restoreEventCursor = sidebarRestoreEvent,
                        targetIndex = targetIndex,
                        rowListState = rowListState,
                        sidebarRestoreEventDelegate = detailRestoreEventDelegate,
                        detailRestoreCursor = detailRestoreCursor,
                        index = idx,
                        firstCardFocusRequester = firstCardFocusRequester,
                        sidebarScrollFrameDelegate = scrollFrameDelegate,
                        continuation = null
                    )
                    composerImpl.updateRememberedValue(effect)
                    detailRestoreFrameDelegate2 = effect
                }
                androidx.compose.runtime.Updater.LaunchedEffect(
                    sidebarEffect,
                    sidebarEffectArg,
                    detailRestoreFrameDelegate2 as Function2<CoroutineScope, Continuation<Unit>, Any?>,
                    composerImpl
                ) as Unit
            } else {
                composerImpl.startReplaceGroup(1291890751)
            }
            composerImpl.end(false)

            // The row's entry card is its first visible item (0 when out of range).
            val rowChangeIndex = run {
                // Without a row first-card requester the index is -1, which no card matches, so no
                // card becomes the entry card.
                val rowChange = firstCardFocusRequester != null
                val cardChange = -1
                if (rowChange) {
                    val backField = historyScrollState.firstVisibleItemIndex
                    if (backField >= 0 && backField < displayHistory.size) backField else 0
                } else {
                    cardChange
                }
            }

            // For example, with firstVisibleItemIndex 3 and five history entries the card at idx 3
            // is the entry card; with only two entries it falls back to idx 0.
            val isRowEntryCard = firstCardFocusRequester != null && idx == rowChangeIndex

            // Every card carries its own focus requester
            var rowCardBaseModifier = Modifier.focusRequester(detailRestoreEventDelegate)

            // The entry card also carries the row's first-card focus requester
            val rowEntryModifier = if (isRowEntryCard) {
                // Attaching both requesters lets either the card's own requester or the row's
                // shared one move focus to the entry card.
                rowCardBaseModifier = rowCardBaseModifier.focusRequester(firstCardFocusRequester!!)
                composerImpl.startReplaceGroup(1565713441)
                val focusCardChange = composerImpl.changed(upFocusRequester) or
                        composerImpl.changed(leftFocusRequester) or
                        ((((dirty and 112) xor 48) > 32 && composerImpl.changed(idx)) || (dirty and 48) == 32)
                var entryRequestCursor = composerImpl.rememberedValue()
                if (focusCardChange || entryRequestCursor === restoreEventDelegate) {
                    // Focus properties for the entry card come from the up and left requesters
                    // plus idx, and are remembered until one of those changes.
                    val focusProps = XuperCategoryRowCardModifier1(
                        genresFocusRequester = upFocusRequester,
                        heroPlayFocusRequester = leftFocusRequester,
                        index = idx,
                        1
                    )
                    composerImpl.updateRememberedValue(focusProps)
                    entryRequestCursor = focusProps
                }
                val entryModifier = rowCardBaseModifier.focusProperties(entryRequestCursor as Function1<FocusProperties, Unit>)
                composerImpl.end(false)
                entryModifier
            } else if (idx == 0 && leftFocusRequester != null) {
                // This branch covers the card at index 0 when it is not the entry card and a left
                // requester exists, since the entry-card test comes first.
                composerImpl.startReplaceGroup(1566222957)
                val actionRowChange = composerImpl.changed(leftFocusRequester) or composerImpl.changed(upFocusRequester)
                var actionRowModifier = composerImpl.rememberedValue()
                if (actionRowChange || actionRowModifier === restoreEventDelegate) {
                    val rowModifier = AlphabetScrollerBoxModifier(
                        heroLeftOuterRowFocusRequester = leftFocusRequester,
                        genresFocusRequester = upFocusRequester,
                        2,
                    )
                    composerImpl.updateRememberedValue(rowModifier)
                    actionRowModifier = rowModifier
                }
                val rowModifier2 = rowCardBaseModifier.focusProperties(actionRowModifier as Function1<FocusProperties, Unit>)
                composerImpl.end(false)
                rowModifier2
            } else if (upFocusRequester != null) {
                // Cards past the first with no left link still get an up link when
                // upFocusRequester is present.
                composerImpl.startReplaceGroup(1566546349)
                val rowChange = composerImpl.changed(upFocusRequester)
                var rowModifier = composerImpl.rememberedValue()
                if (rowChange || rowModifier === restoreEventDelegate) {
                    val rowModifier2 = XuperCategoryRowCardModifier3(
                        genresFocusRequester = upFocusRequester,
                        1,
                    )
                    composerImpl.updateRememberedValue(rowModifier2)
                    rowModifier = rowModifier2
                }
                val rowModifier3 = rowCardBaseModifier.focusProperties(rowModifier as Function1<FocusProperties, Unit>)
                composerImpl.end(false)
                rowModifier3
            } else {
                // With no neighbouring requesters the card keeps only its own requester and gets
                // no focus properties.
                composerImpl.startReplaceGroup(-88008853)
                composerImpl.end(false)
                rowCardBaseModifier
            }

            // The key handler depends only on idx and leftFocusRequester, so it is rebuilt only
            // when one of these changes.
            val keyHandlerChange = ((((dirty and 112) xor 48) > 32 && composerImpl.changed(idx)) || (dirty and 48) == 32) or
                    composerImpl.changed(leftFocusRequester)
            val cardKeyHandler = composerImpl.rememberedValue()
            val resolvedKeyHandler = if (keyHandlerChange || cardKeyHandler === restoreEventDelegate) {
                val handlePreviewKeyEvent = XuperCategoryRowCardModifier4(
                    index = idx,
                    leftFocusRequester = leftFocusRequester,
                    1,
                )
                composerImpl.updateRememberedValue(handlePreviewKeyEvent)
                handlePreviewKeyEvent
            } else {
                cardKeyHandler
            }
            // Preview key handling is applied after focusProperties, so it sees key events before
            // the card's own handlers.
            val cardModifier = rowEntryModifier.onPreviewKeyEvent(resolvedKeyHandler as (KeyEvent) -> Boolean)

            val cardClickChange = composerImpl.changed(onCardFocused) or composerImpl.changed(detailRestoreCursor)
            val onCardClick = composerImpl.rememberedValue()
            val cardClickHandler = if (cardClickChange || onCardClick === restoreEventDelegate) {
                // onCardFocused is handed to the card as its onFocus callback, bound to this
                // entry; the three XuperContinueWatchingClick uses differ only in callback and
                // mode.
                val click = XuperContinueWatchingClick(
                    onResumeClick = onCardFocused,
                    detailRestoreCursor = detailRestoreCursor,
                    0,
                )
                composerImpl.updateRememberedValue(click)
                click
            } else {
                onCardClick
            }

            val titleChange = composerImpl.changed(detailCloseCursor)
            val onTitleClick = composerImpl.rememberedValue()
            val titleClickHandler = if (titleChange || onTitleClick === restoreEventDelegate) {
                // The title callback is bound to the per-entry boolean state, so a new handler is
                // made when mediaId changes that state.
                val titleHandler = MovieDetailScreenCallback(
                    belowDialogController = detailCloseCursor,
                    3
                )
                composerImpl.updateRememberedValue(titleHandler)
                titleHandler
            } else {
                onTitleClick
            }

            val resumeActionChange = composerImpl.changed(onResumeClick) or composerImpl.changed(detailRestoreCursor)
            val onResumeClickCallback = composerImpl.rememberedValue()
            // Resume and delete handlers are rebuilt when their callback or the entry changes, so
            // a reused slot never calls with a stale entry.
            val resumeClickHandler = if (resumeActionChange || onResumeClickCallback === restoreEventDelegate) {
                val clickHandler = XuperContinueWatchingClick(
                    onResumeClick = onResumeClick,
                    detailRestoreCursor = detailRestoreCursor,
                    1,
                )
                composerImpl.updateRememberedValue(clickHandler)
                clickHandler
            } else {
                onResumeClickCallback
            }

            val deleteClickChange = composerImpl.changed(onDeleteClick) or composerImpl.changed(detailRestoreCursor)
            val onDeleteClickCallback = composerImpl.rememberedValue()
            val deleteClickHandler = if (deleteClickChange || onDeleteClickCallback === restoreEventDelegate) {
                val clickHandler = XuperContinueWatchingClick(
                    onResumeClick = onDeleteClick,
                    detailRestoreCursor = detailRestoreCursor,
                    2,
                )
                composerImpl.updateRememberedValue(clickHandler)
                clickHandler
            } else {
                onDeleteClickCallback
            }

            // The card receives changed = 0, so it checks each argument itself instead of trusting
            // flags from this caller.
            XuperContinueCard(
                item = detailRestoreCursor,
                categories = categories,
                modifier = cardModifier,
                onFocus = cardClickHandler as () -> Unit,
                onTitleClick = titleClickHandler as (Boolean) -> Unit,
                onResumeClick = resumeClickHandler as () -> Unit,
                onDeleteClick = deleteClickHandler as () -> Unit,
                composer = composerImpl,
                changed = 0,
            )
            // Closes the group opened before the first remembered value; it must pair with it on
            // every run of the body.
            composerImpl.end(false)
            return
        }
        // The skip path leaves all remembered slots and effects as they were.
        composerImpl.skipToGroupEnd()
    }
}
