package com.melritix.flipegramtv.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.poster.PosterPriority
import com.melritix.flipegramtv.data.poster.rememberPosterState
import com.melritix.flipegramtv.ui.home.CardArtworkFrame
import com.melritix.flipegramtv.ui.theme.TeveCyanAccent

/**
 * Titled row of library titles like the one on screen (item body as in SimilarTitlesRowItemContent
 * variant 0). Only the first card takes [firstRowFocusRequester]; up from any card runs
 * [onNavigateUp] and moves to [upFocusRequester]; down and the row's outer ends are closed. Items
 * that are not MediaItems are skipped.
 */
@Composable
fun SimilarTitlesRow(
    title: String,
    items: List<Any>,
    firstRowFocusRequester: FocusRequester? = null,
    upFocusRequester: FocusRequester? = null,
    onNavigateUp: (() -> Unit)? = null,
    onItemFocus: ((String) -> Unit)? = null,
    onItemClick: (MediaItem) -> Unit,
    modifier: Modifier = Modifier
) {
    val titles = remember(items) { items.filterIsInstance<MediaItem>() }
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = title,
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(12.dp))
        LazyRow(
            contentPadding = PaddingValues(start = 4.dp, top = 8.dp, end = 24.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            itemsIndexed(titles, key = { _, it -> it.id }) { index, item ->
                val isFirst = index == 0
                val edges = remember(upFocusRequester, isFirst, index == titles.lastIndex) {
                    SimilarItemFocusProperties(upFocusRequester, isFirst, index == titles.lastIndex, 0)
                }
                SimilarItemCard(
                    item,
                    upFocusRequester,
                    onNavigateUp,
                    onItemFocus,
                    { onItemClick(item) },
                    Modifier
                        .then(if (isFirst && firstRowFocusRequester != null) Modifier.focusRequester(firstRowFocusRequester) else Modifier)
                        .focusProperties(edges)
                )
            }
        }
    }
}

/** Row of similar titles under the default heading, as the series screen shows it. */
@Composable
fun SimilarTitlesRow(items: List<MediaItem>, onItemClick: (MediaItem) -> Unit, modifier: Modifier = Modifier) {
    SimilarTitlesRow(
        title = "Si te gustó, también te pueden gustar",
        items = items,
        onItemClick = onItemClick,
        modifier = modifier
    )
}

/**
 * The same row under the argument names SimilarTitlesSection uses; they stand in the compiled
 * call's positions of the first overload, so they are handed on in that order.
 */
@Composable
fun SimilarTitlesRow(
    title: String,
    titles: List<*>,
    topFocus: FocusRequester,
    leftFocus: FocusRequester,
    onFocusItem: () -> Unit,
    onBacktrackFocus: () -> Unit,
    onItemClick: (Any) -> Unit,
    modifier: Modifier = Modifier
) {
    SimilarTitlesRow(
        title = title,
        items = titles.filterNotNull(),
        firstRowFocusRequester = topFocus,
        upFocusRequester = leftFocus,
        onNavigateUp = onFocusItem,
        onItemFocus = { onBacktrackFocus() },
        onItemClick = onItemClick,
        modifier = modifier
    )
}

/**
 * One poster card of the row: the poster the PosterManager resolves for the item (its own poster
 * until then, the cinematic placeholder without one), with the title and year below. Focus
 * reports "SIMILAR" to [onFocusChanged]; up runs [onNavigateUp] and focuses [upFocusRequester].
 */
@Composable
fun SimilarItemCard(
    item: MediaItem,
    upFocusRequester: FocusRequester?,
    onNavigateUp: (() -> Unit)?,
    onFocusChanged: ((String) -> Unit)?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    var isFocused by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(if (isFocused) 1.08f else 1f, tween(150), label = "similarScale")
    val posterState = rememberPosterState(item, PosterPriority.P1_ADJACENT)
    val artwork = posterState.value.getDisplayImage(false).ifEmpty { item.posterUrl.ifEmpty { item.backdropUrl } }
    Column(
        modifier = modifier
            .width(130.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .onFocusChanged {
                isFocused = it.isFocused
                if (it.isFocused) onFocusChanged?.invoke("SIMILAR")
            }
            .tvSoundFeedback()
            .onPreviewKeyEvent(SimilarItemCardKeyHandler(onNavigateUp, upFocusRequester, 0))
            .clickable(remember { MutableInteractionSource() }, null) { onClick() }
    ) {
        CardArtworkFrame(
            artwork, item.title, item.releaseYear, 130.dp, 195.dp, isFocused, TeveCyanAccent,
            seriesBadge = item.isSeries || item.isForumTopic
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = item.title,
            color = if (isFocused) Color.White else Color.White.copy(alpha = 0.8f),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        if (item.releaseYear.isNotEmpty()) {
            Text(text = item.releaseYear, color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
        }
    }
}
