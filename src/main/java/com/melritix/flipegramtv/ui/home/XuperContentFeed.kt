package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem
import kotlinx.coroutines.launch

/**
 * Home feed of the Destacados tab: the hero billboard, the continue-watching row when there is
 * history, then one row per category. Focus and scroll go back to the row and card the user left
 * when a detail screen closes ([detailClosedEvent]) or the sidebar hands focus back
 * ([sidebarRestoreEvent]); each event is reported as consumed through its callback.
 */
@Composable
fun XuperContentFeed(
    categories: List<MediaCategory>,
    watchHistory: List<WatchProgressEntity>,
    onItemClick: (MediaItem) -> Unit,
    heroItem: MediaItem?,
    heroColor: Color,
    favoriteIds: Set<String>,
    playFocusRequester: FocusRequester,
    infoFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
    onRequestEnrichment: (MediaItem) -> Unit,
    getItemProgress: (MediaItem) -> WatchProgressEntity?,
    onItemLongClick: (MediaItem) -> Unit,
    onPlayHero: (MediaItem) -> Unit,
    onHeroDetails: (MediaItem) -> Unit,
    onToggleFavorite: (MediaItem) -> Unit,
    onResumeProgress: (WatchProgressEntity) -> Unit,
    onContinueLongPress: (WatchProgressEntity) -> Unit,
    onSeeAll: (MediaCategory) -> Unit,
    onRowFocused: (String?) -> Unit,
    onMovieFocused: (MediaItem) -> Unit,
    onItemFocused: (String?) -> Unit,
    heroBadgeLabel: String?,
    onNavigateUp: () -> Unit,
    lastFocusedRowKey: String?,
    lastFocusedMovieId: String?,
    onConsumeHeroRestoreEvent: (Int) -> Unit,
    onConsumeFeedScrollEvent: (Int) -> Unit,
    onConsumeCardRestoreEvent: (Int) -> Unit,
    detailClosedEvent: Int,
    sidebarRestoreEvent: Int,
    homeListState: LazyListState,
    continueRowListState: LazyListState,
    categoryRowListStates: MutableMap<String, LazyListState>,
    lastConsumedHeroRestoreEvent: Int,
    lastConsumedFeedScrollEvent: Int,
    lastConsumedCardRestoreEvent: Int,
    isHomeActive: Boolean,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val favoriteFocusRequester = remember { FocusRequester() }
    val firstItemFocusRequester = remember { FocusRequester() }
    val lastFeedHandledEvent = remember { mutableIntStateOf(0) }
    val lastHeroHandledEvent = remember { mutableIntStateOf(0) }
    val lastSidebarFeedHandledEvent = remember { mutableIntStateOf(0) }
    val isSidebarFocused = remember { mutableStateOf(false) }
    val lastNavOrigin = remember { mutableStateOf<NavigationFocusOrigin?>(null) }
    // The first row after the hero: continue watching when there is history, else the first
    // category row, which then gets the first-item requester.
    val firstRowId = categories.firstOrNull()?.id
    val allItems = remember(categories) { categories.flatMap { it.items } }

    LaunchedEffect(detailClosedEvent, isHomeActive) {
        feedScrollEffect(
            isHomeActive, detailClosedEvent, lastConsumedFeedScrollEvent, lastFocusedRowKey, watchHistory,
            onConsumeFeedScrollEvent, homeListState, lastFocusedMovieId, categories, lastFeedHandledEvent
        )
        restoreHeroFocus(
            isHomeActive, detailClosedEvent, lastConsumedHeroRestoreEvent, onConsumeHeroRestoreEvent,
            lastFocusedRowKey, infoFocusRequester, playFocusRequester, lastFocusedMovieId, playFocusRequester,
            lastHeroHandledEvent, isSidebarFocused, lastNavOrigin
        )
    }
    LaunchedEffect(sidebarRestoreEvent, isHomeActive) {
        sidebarFocusEffect(
            isHomeActive, sidebarRestoreEvent, lastFocusedRowKey, infoFocusRequester, playFocusRequester,
            lastFocusedMovieId, watchHistory, categories, homeListState, firstItemFocusRequester,
            lastSidebarFeedHandledEvent
        )
    }

    // The cards of the row under the hero go up to its play button, which has no node while the
    // feed is scrolled past the hero (DOWN from the hero scrolls to item 1): UP from that row
    // scrolls the hero back in first.
    val rowUnderHero = rowKeyUnderHero(watchHistory, categories)
    LazyColumn(
        state = homeListState,
        modifier = modifier.fillMaxSize().onPreviewKeyEvent { event ->
            val native = event.nativeKeyEvent
            val upToHero = native.action == android.view.KeyEvent.ACTION_DOWN && native.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP &&
                lastFocusedRowKey == rowUnderHero && homeListState.firstVisibleItemIndex > 0
            if (upToHero) scope.launch {
                homeListState.scrollToItem(0)
                runCatching { playFocusRequester.requestFocus() }
            }
            upToHero
        },
        contentPadding = PaddingValues(bottom = 48.dp)
    ) {
        item(key = "hero_billboard", contentType = "hero_billboard") {
            XuperHeroBillboard(
                item = heroItem,
                accentColor = heroColor,
                isFavorite = heroItem != null && favoriteIds.contains(heroItem.id),
                playFocusRequester = playFocusRequester,
                onButtonFocused = { key ->
                    lastNavOrigin.value = if (key == "HERO_PLAY") NavigationFocusOrigin.HERO_PLAY else NavigationFocusOrigin.HERO_INFO
                    onRowFocused(key)
                },
                infoFocusRequester = infoFocusRequester,
                favoriteFocusRequester = favoriteFocusRequester,
                downFocusRequester = firstItemFocusRequester,
                onNavigateDown = NavigateDownHandler(
                    isHomeActive, homeListState, watchHistory, categories, scope, firstItemFocusRequester, focusManager
                )::invoke,
                onNavigateUp = onNavigateUp,
                onPlay = { heroItem?.let(onPlayHero) },
                onInfo = { heroItem?.let(onHeroDetails) },
                onFavorite = { heroItem?.let(onToggleFavorite) },
                onMore = { heroItem?.let(onItemLongClick) },
                badgeLabel = heroBadgeLabel
            )
        }
        if (watchHistory.isNotEmpty()) {
            item(key = "continue_watching", contentType = "continue_watching") {
                XuperContinueWatchingRow(
                    history = watchHistory,
                    allItems = allItems,
                    firstCardFocusRequester = firstItemFocusRequester,
                    upFocusRequester = playFocusRequester,
                    leftFocusRequester = sidebarFocusRequester,
                    onResume = { entry ->
                        onRowFocused("CONTINUE_WATCHING")
                        onResumeProgress(entry)
                    },
                    onCardFocused = { entry ->
                        onRowFocused("CONTINUE_WATCHING")
                        onItemFocused(entry.mediaId)
                    },
                    onLongPress = onContinueLongPress,
                    lastFocusedRowKey = lastFocusedRowKey,
                    lastFocusedMovieId = lastFocusedMovieId,
                    detailClosedEvent = detailClosedEvent,
                    sidebarRestoreEvent = sidebarRestoreEvent,
                    rowListState = continueRowListState,
                    lastConsumedCardRestoreEvent = lastConsumedCardRestoreEvent,
                    onConsumeCardRestoreEvent = onConsumeCardRestoreEvent,
                    isHomeActive = isHomeActive
                )
            }
        }
        XuperContentFeedRowContent(
            items = categories,
            lastFocusedRowKey = lastFocusedRowKey,
            firstMatchingRowId = firstRowId,
            watchHistory = watchHistory,
            firstItemFocusRequester = firstItemFocusRequester,
            playFocusRequester = playFocusRequester,
            sidebarFocusRequester = sidebarFocusRequester,
            onRequestEnrichment = onRequestEnrichment,
            getItemProgress = getItemProgress,
            onRowFocused = onRowFocused,
            onMovieFocused = onMovieFocused,
            onItemFocused = onItemFocused,
            onItemClick = onItemClick,
            onItemLongClick = onItemLongClick,
            onCategoryClick = onSeeAll,
            lastFocusedMovieId = lastFocusedMovieId,
            detailClosedEvent = detailClosedEvent,
            sidebarRestoreEvent = sidebarRestoreEvent,
            lastConsumedCardRestoreEvent = lastConsumedCardRestoreEvent,
            onConsumeCardRestoreEvent = onConsumeCardRestoreEvent,
            isHomeActive = isHomeActive,
            categoryRowListStates = categoryRowListStates
        )
    }
}
