package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem

/**
 * One category row of the home feed. Cards load in steps of 15 as focus nears the end, a "see
 * all" card closes rows of 15 or more items, and the card the user left (by
 * [externalFocusedItemId]) takes focus back when a detail screen closes or the sidebar returns.
 * [firstItemFocusRequester] and [playFocusRequester] are only given to the first row of the feed.
 */
@Composable
fun XuperCategoryRow(
    category: MediaCategory,
    firstItemFocusRequester: FocusRequester?,
    playFocusRequester: FocusRequester?,
    sidebarFocusRequester: FocusRequester?,
    onRequestEnrichment: (MediaItem) -> Unit,
    getItemProgress: (MediaItem) -> WatchProgressEntity?,
    onItemFocused: (MediaItem?) -> Unit,
    onItemClick: (MediaItem) -> Unit,
    onItemLongClick: (MediaItem) -> Unit,
    onSeeAllClick: (MediaCategory) -> Unit,
    externalFocusedItemId: String?,
    detailClosedEvent: Int,
    sidebarRestoreEvent: Int,
    externalRowListState: LazyListState?,
    lastConsumedCardRestoreEvent: Int,
    onConsumeCardRestoreEvent: (Int) -> Unit,
    isAppInForeground: Boolean
) {
    val rowListState = externalRowListState ?: rememberLazyListState()
    val firstCardFocusRequester = firstItemFocusRequester ?: remember(category.id) { FocusRequester() }
    // The cards loaded at first reach the card that focus returns to.
    val currentLimit = remember(category.id) { mutableIntStateOf(maxOf(minOf(15, category.items.size), category.items.indexOfFirst { it.id == externalFocusedItemId } + 1)) }
    val requestedIndices = remember(category.id) { mutableSetOf<Int>() }
    val lastRowHandledEvent = remember(category.id) { mutableIntStateOf(0) }
    val displayItems = category.items
    val shown = displayItems.take(currentLimit.intValue.coerceAtLeast(minOf(15, displayItems.size)))
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = category.title,
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 32.dp, top = 12.dp, bottom = 8.dp)
        )
        LazyRow(
            state = rowListState,
            contentPadding = PaddingValues(horizontal = 32.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Keys join id and index, so an id repeated within one row still gets a unique key.
            itemsIndexed(shown, key = { index, item -> "${item.id}_$index" }, contentType = { _, _ -> "poster_card" }) { index, _ ->
                XuperCategoryRowItem(
                    index = index,
                    category = category,
                    items = shown,
                    displayItems = displayItems,
                    getItemProgress = getItemProgress,
                    currentLimit = currentLimit,
                    requestedIndices = requestedIndices,
                    isHomeActive = isAppInForeground,
                    lastConsumedCardRestoreEvent = lastConsumedCardRestoreEvent,
                    onItemClick = onItemClick,
                    onItemFocused = { onItemFocused(it) },
                    onRequestEnrichment = { idx ->
                        // Only cards without a poster are asked for, each index once.
                        val target = displayItems.getOrNull(idx)
                        if (target != null && target.posterUrl.isEmpty() && requestedIndices.add(idx)) {
                            onRequestEnrichment(target)
                        }
                    },
                    onItemLongClick = onItemLongClick,
                    upFocusRequester = playFocusRequester,
                    leftFocusRequester = sidebarFocusRequester,
                    sidebarRestoreEvent = sidebarRestoreEvent,
                    lastFocusedMovieId = externalFocusedItemId,
                    detailClosedEvent = detailClosedEvent,
                    lastRowHandledEvent = lastRowHandledEvent,
                    firstCardFocusRequester = firstCardFocusRequester,
                    rowListState = rowListState,
                    onConsumeCardRestoreEvent = onConsumeCardRestoreEvent
                )
            }
            // The threshold counts the category's items, not the cards loaded so far.
            if (category.items.size >= 15) {
                item(key = category.id + "_see_all", contentType = "see_all_card") {
                    XuperSeeAllCard(category.title, onClick = { onSeeAllClick(category) })
                }
            }
        }
    }
}

/**
 * Continue-watching row of the home feed. OK on a card resumes it, a long press opens its menu.
 * After a detail screen or the sidebar, focus goes back to the card of [lastFocusedMovieId] when
 * the last focused row was this one; the first visible card carries [firstCardFocusRequester].
 */
@Composable
fun XuperContinueWatchingRow(
    history: List<WatchProgressEntity>,
    allItems: List<MediaItem>,
    firstCardFocusRequester: FocusRequester,
    upFocusRequester: FocusRequester,
    leftFocusRequester: FocusRequester,
    onResume: (WatchProgressEntity) -> Unit,
    onCardFocused: (WatchProgressEntity) -> Unit,
    onLongPress: (WatchProgressEntity) -> Unit,
    lastFocusedRowKey: String?,
    lastFocusedMovieId: String?,
    detailClosedEvent: Int,
    sidebarRestoreEvent: Int,
    rowListState: LazyListState,
    lastConsumedCardRestoreEvent: Int,
    onConsumeCardRestoreEvent: (Int) -> Unit,
    isHomeActive: Boolean
) {
    val targetIndex = if (lastFocusedRowKey == "CONTINUE_WATCHING" || lastFocusedRowKey == null) {
        history.indexOfFirst { it.mediaId == lastFocusedMovieId }
    } else -1
    val lastContinueHandled = remember { mutableIntStateOf(0) }
    val lastSidebarContinueHandled = remember { mutableIntStateOf(0) }
    LaunchedEffect(detailClosedEvent, isHomeActive, targetIndex) {
        XuperTvHomeScreenLambda266(
            detailClosedEvent, lastFocusedRowKey.orEmpty(), history, targetIndex, lastConsumedCardRestoreEvent,
            isHomeActive, lastContinueHandled
        ).invoke()
        scrollContinueRowToTarget(
            isHomeActive, detailClosedEvent, targetIndex, rowListState, lastContinueHandled, lastConsumedCardRestoreEvent
        )
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "▶ Continuar viendo",
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 32.dp, top = 12.dp, bottom = 8.dp)
        )
        LazyRow(
            state = rowListState,
            contentPadding = PaddingValues(horizontal = 32.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            itemsIndexed(history, key = { _, entry -> entry.mediaId }, contentType = { _, _ -> "continue_card" }) { index, entry ->
                // Keyed on mediaId, so focus follows the entry, not the position.
                val cardRequester = remember(entry.mediaId) { FocusRequester() }
                val isCardFocused: MutableState<Boolean> = remember(entry.mediaId) { mutableStateOf(false) }
                if (index == targetIndex && detailClosedEvent > 0) {
                    LaunchedEffect(detailClosedEvent, isHomeActive) {
                        restoreContinueWatchingCardFocus(
                            isHomeActive, detailClosedEvent, lastConsumedCardRestoreEvent, cardRequester,
                            firstCardFocusRequester, entry, index, lastContinueHandled, isCardFocused,
                            onConsumeCardRestoreEvent
                        )
                    }
                }
                if (index == targetIndex.coerceAtLeast(0) && sidebarRestoreEvent > 0 && lastFocusedRowKey == "CONTINUE_WATCHING") {
                    LaunchedEffect(sidebarRestoreEvent, isHomeActive) {
                        restoreSidebarContinueWatchingFocus(
                            isHomeActive, sidebarRestoreEvent, index, rowListState, cardRequester,
                            firstCardFocusRequester, entry, index, lastSidebarContinueHandled
                        )
                    }
                }
                // The first visible card is the row's entry card; index 0 also links left.
                val firstVisible = rowListState.firstVisibleItemIndex.let { if (it in history.indices) it else 0 }
                val entryModifier = if (index == firstVisible) Modifier.focusRequester(firstCardFocusRequester) else Modifier
                XuperContinueCard(
                    item = entry,
                    allItems = allItems,
                    modifier = Modifier
                        .focusRequester(cardRequester)
                        .then(entryModifier)
                        .focusProperties(XuperCardFocusModifier(upFocusRequester, leftFocusRequester, index)),
                    onFocused = ContinueWatchingCardFocusAction(onCardFocused, entry),
                    onFocusChange = { isCardFocused.value = it },
                    onResume = { onResume(entry) },
                    onLongPress = { onLongPress(entry) }
                )
            }
        }
    }
}
