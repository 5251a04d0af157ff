/*
 * Renders one poster card of a horizontal category row and sets up its focus behaviour and paging.
 * When this card's id equals lastFocusedMovieId, two launched effects bring focus back to it: one
 * reacts to detailClosedEvent and one to sidebarRestoreEvent. Each scrolls the row to this index,
 * waits for a frame and requests focus on the card, falling back to firstCardFocusRequester. State
 * shared with the caller is changed here: lastRowHandledEvent and onConsumeCardRestoreEvent mark a
 * detail-closed event as handled, while currentLimit and requestedIndices grow and trim as the
 * user moves focus along the row.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem

// ============================================================================
// Xuper TV Interface Component
// Contains Composable lambda content for Xuper TV-style category rows.
// ============================================================================

@Composable
internal fun LazyItemScope.XuperCategoryRowItem(
    index: Int,
    category: MediaCategory,
    items: List<MediaItem>,
    displayItems: List<MediaItem>,
    getItemProgress: ((MediaItem) -> WatchProgressEntity?)?,
    currentLimit: MutableIntState,
    requestedIndices: MutableSet<Int>,
    isHomeActive: Boolean,
    lastConsumedCardRestoreEvent: Int,
    onItemClick: (MediaItem) -> Unit,
    onItemFocused: (MediaItem) -> Unit,
    onRequestEnrichment: (Int) -> Unit,
    onItemLongClick: ((MediaItem) -> Unit)?,
    upFocusRequester: FocusRequester?,
    leftFocusRequester: FocusRequester?,
    sidebarRestoreEvent: Int,
    lastFocusedMovieId: String?,
    detailClosedEvent: Int,
    lastRowHandledEvent: MutableIntState,
    firstCardFocusRequester: FocusRequester?,
    rowListState: LazyListState,
    onConsumeCardRestoreEvent: (Int) -> Unit
) {
    val item = items[index]
    // Keyed by item id, so the requester stays with the same item when the card is recomposed.
    val itemFocusRequester = remember(item.id) { FocusRequester() }
    val isThisLastFocusedMovie = lastFocusedMovieId != null && item.id == lastFocusedMovieId

    if (isThisLastFocusedMovie && detailClosedEvent > 0) {
        LaunchedEffect(detailClosedEvent, isHomeActive) {
            // Bail out when home is inactive, when the caller has already consumed this event, or
            // when this row has already handled it.
            if (!isHomeActive ||
                detailClosedEvent == lastConsumedCardRestoreEvent ||
                detailClosedEvent == lastRowHandledEvent.intValue) return@LaunchedEffect
            // Marked before the first suspension point, so a relaunch with the same event value
            // stops at the check above.
            lastRowHandledEvent.intValue = detailClosedEvent
            try {
                // Waits one frame before scrolling and again before focusing, so the target card
                // is laid out and its requester attached; requesting focus on an unattached
                // requester throws.
                withFrameNanos { }
                rowListState.scrollToItem(index)
                withFrameNanos { }
                val restored = try { itemFocusRequester.requestFocus(); true } catch (_: Exception) { false }
                // If the card itself cannot take focus, the row's first-card requester is used
                // instead.
                if (!restored) { firstCardFocusRequester?.requestFocus() }
            } catch (_: Exception) { }
            // Runs even when scrolling or focusing failed, because the outer catch swallows those
            // errors.
            onConsumeCardRestoreEvent(detailClosedEvent)
        }
    }

    // rememberSaveable keyed by category and item, so the value survives recomposition and
    // saved-state restore.
    val effectStartIndex = rememberSaveable(category.id, item.id) { mutableIntStateOf(0) }

    if (isThisLastFocusedMovie && sidebarRestoreEvent > 0) {
        // Unlike the detail-closed effect, this one has no handled-event check and reruns for
        // every new sidebarRestoreEvent or isHomeActive value.
        LaunchedEffect(sidebarRestoreEvent, isHomeActive) {
            if (!isHomeActive) return@LaunchedEffect
            try {
                rowListState.scrollToItem(index)
                withFrameNanos { }
                val restored = try { itemFocusRequester.requestFocus(); true } catch (_: Exception) { false }
                if (restored) {
                    effectStartIndex.intValue = 0
                } else {
                    effectStartIndex.intValue = CardEntranceConfig.INITIAL_VISIBLE_CARDS
                    firstCardFocusRequester?.requestFocus()
                }
            } catch (_: Exception) { }
        }
    }

    // Chooses which card carries firstCardFocusRequester: the row's first visible card, or 0 if
    // that index is outside displayItems. It is -1 when there is no requester, so no index
    // matches. Example: when the row is scrolled so that item 4 is first visible, card 4 gets the
    // requester.
    val defaultVisibleIndex = if (firstCardFocusRequester != null) {
        val firstVisiblePos = rowListState.firstVisibleItemIndex
        if (firstVisiblePos in 0 until displayItems.size) firstVisiblePos else 0
    } else -1

    XuperPosterCard(
        item = item,
        modifier = Modifier
            .focusRequester(itemFocusRequester)
            .then(
                when {
                    firstCardFocusRequester != null && index == defaultVisibleIndex -> {
                        Modifier
                            .focusRequester(firstCardFocusRequester)
                            .focusProperties {
                                // Without an up requester, Default leaves the up move to the
                                // normal focus search.
                                up = upFocusRequester ?: FocusRequester.Default
                                // The left override only applies to the card at index 0.
                                if (index == 0 && leftFocusRequester != null) left = leftFocusRequester
                            }
                    }
                    index == 0 && leftFocusRequester != null -> {
                        Modifier.focusProperties {
                            up = upFocusRequester ?: FocusRequester.Default
                            left = leftFocusRequester
                        }
                    }
                    upFocusRequester != null -> Modifier.focusProperties { up = upFocusRequester }
                    else -> Modifier
                }
            )
            .onPreviewKeyEvent { event ->
                if (event.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN &&
                    event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT &&
                    index == 0 && leftFocusRequester != null) {
                    try {
                        // The key is consumed only if focus actually moved. Otherwise the false
                        // below lets normal handling go on.
                        if (leftFocusRequester.requestFocus()) return@onPreviewKeyEvent true
                    } catch (_: Exception) {}
                }
                false
            },
        watchProgress = getItemProgress?.invoke(item),
        overlayTypeTag = "ROW:${category.id}|${category.title}",
        onFocused = {
            onItemFocused(item)
            onRequestEnrichment(index)
            displayItems.getOrNull(index - 1)?.let { p -> if (p.posterUrl.isEmpty()) onRequestEnrichment(index - 1) }
            if (requestedIndices.size > 100) {
                // Once more than 100 indices are tracked, only the window from index-10 to
                // index+20 is kept. For example, at index 50 the indices 40 through 70 survive.
                requestedIndices.removeAll { it < index - 10 || it > index + 20 }
            }
            if (index >= currentLimit.intValue - 10 && currentLimit.intValue < displayItems.size) {
                // Grows the limit when focus comes within 10 of it. For example, a limit of 30
                // with focus on index 20 becomes 45.
                currentLimit.intValue += 15
            }
        },
        onClick = { onItemClick(item) },
        onLongClick = onItemLongClick?.let { { it(item) } }
    )
}
