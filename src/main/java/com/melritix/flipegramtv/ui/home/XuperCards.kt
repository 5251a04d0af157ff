package com.melritix.flipegramtv.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.ui.components.tvSoundFeedback
import com.melritix.flipegramtv.ui.theme.TevePurpleLight
import com.melritix.flipegramtv.ui.theme.TevePurplePrimary
import com.melritix.flipegramtv.ui.theme.TeveSurfaceVariant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Poster shown when an item has no artwork: the title over a dark cinematic gradient, with the
 * year below it when known.
 */
@Composable
fun DefaultCinematicPoster(title: String, year: String?, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF2A1F4A), Color(0xFF0D0B14))))
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = "🎬", fontSize = 22.sp)
            Spacer(Modifier.height(6.dp))
            Text(
                text = title,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
            if (!year.isNullOrBlank()) {
                Text(text = year, color = TevePurpleLight, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Framed artwork of the cards: [artwork] cropped to [width] x [height] (the cinematic poster of
 * [title] and [year] without one), a thicker [focusColor] border while [isFocused], a "SERIE"
 * badge when [seriesBadge]; [content] draws the card's own overlays on top.
 */
@Composable
fun CardArtworkFrame(
    artwork: String,
    title: String,
    year: String?,
    width: Dp,
    height: Dp,
    isFocused: Boolean,
    focusColor: Color,
    seriesBadge: Boolean = false,
    corner: Dp = 10.dp,
    content: @Composable BoxScope.() -> Unit = {}
) {
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .clip(RoundedCornerShape(corner))
            .background(TeveSurfaceVariant)
            .border(
                if (isFocused) 3.dp else 1.dp,
                if (isFocused) focusColor else Color.White.copy(alpha = 0.08f),
                RoundedCornerShape(corner)
            )
    ) {
        if (artwork.isNotEmpty()) {
            AsyncImage(
                model = artwork,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            DefaultCinematicPoster(title, year)
        }
        if (seriesBadge) {
            Text(
                text = "SERIE",
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(5.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(TevePurplePrimary)
                    .padding(horizontal = 4.dp, vertical = 1.dp)
            )
        }
        content()
    }
}

/**
 * Poster card of rows and grids. OK opens the item, holding OK for 650 ms (or a system long press)
 * calls [onLongClick]; [watchProgress] draws the progress bar, or a "visto" mark when completed.
 * [overlayTypeTag] names the row or grid ("ROW:id|title", "GRID:section|title") in the focus log.
 */
@Composable
fun XuperPosterCard(
    item: MediaItem,
    modifier: Modifier = Modifier,
    watchProgress: WatchProgressEntity? = null,
    overlayTypeTag: String = "",
    onFocused: () -> Unit = {},
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    var isFocused by remember { mutableStateOf(false) }
    val keyDownTime = remember { mutableLongStateOf(0L) }
    val isLongPressHandled = remember { mutableStateOf(false) }
    val glow = LocalFocusGlowColor.current
    val scale by animateFloatAsState(if (isFocused) 1.08f else 1f, tween(150), label = "posterScale")
    if (isFocused) {
        LaunchedEffect(item.id) { MenuMetricsTracker.recordRender(item.id) }
    }
    Column(
        modifier = modifier
            .width(130.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .onFocusChanged { state ->
                isFocused = state.isFocused
                if (state.isFocused) {
                    DpadStressDiagnostics.log(0, "CARD_FOCUS", "tag=$overlayTypeTag itemId=${item.id}")
                    onFocused()
                }
            }
            .tvSoundFeedback()
            .onPreviewKeyEvent(onKeyEvent(onLongClick, onClick, keyDownTime, isLongPressHandled))
            .clickable(remember { MutableInteractionSource() }, null) { onClick() }
    ) {
        CardArtworkFrame(
            item.posterUrl.ifEmpty { item.backdropUrl }, item.title, item.releaseYear, 130.dp, 195.dp, isFocused, glow,
            seriesBadge = item.isSeries || item.isForumTopic
        ) {
            if (watchProgress != null) {
                if (watchProgress.isCompleted) {
                    Text(
                        text = "✓ Visto",
                        color = Color.White,
                        fontSize = 9.sp,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(5.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0xFF2E7D32))
                            .padding(horizontal = 4.dp, vertical = 1.dp)
                    )
                } else if (watchProgress.totalDurationMs > 0) {
                    ProgressBar(
                        fraction = watchProgress.lastPositionMs.toFloat() / watchProgress.totalDurationMs,
                        modifier = Modifier.align(Alignment.BottomCenter)
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = item.title,
            color = if (isFocused) Color.White else Color.White.copy(alpha = 0.75f),
            fontSize = 12.sp,
            fontWeight = if (isFocused) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** Thin progress bar along the bottom of a card; the fraction is clamped to 0..1. */
@Composable
private fun ProgressBar(fraction: Float, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(4.dp)
            .background(Color.Black.copy(alpha = 0.6f))
    ) {
        Box(
            Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .height(4.dp)
                .background(Color(0xFFE50914))
        )
    }
}

/**
 * Wide card of the continue-watching row. The artwork comes from the catalogue item with the same
 * id in [allItems], else from the stored thumbnail. OK resumes, a long press calls [onLongPress].
 */
@Composable
fun XuperContinueCard(
    item: WatchProgressEntity,
    allItems: List<MediaItem>,
    modifier: Modifier = Modifier,
    onFocused: () -> Unit,
    onFocusChange: (Boolean) -> Unit,
    onResume: () -> Unit,
    onLongPress: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    val keyDownTime = remember { mutableLongStateOf(0L) }
    val isLongPressHandled = remember { mutableStateOf(false) }
    val glow = LocalFocusGlowColor.current
    val scale by animateFloatAsState(if (isFocused) 1.06f else 1f, tween(150), label = "continueScale")
    val media = remember(item.mediaId, allItems) { allItems.firstOrNull { it.id == item.mediaId } }
    // Logo and backdrop from the TMDB cache; the cached backdrop stands in when the catalogue has none.
    val context = LocalContext.current
    val cachedLogoUrl = remember(item.mediaId) { mutableStateOf<String?>(null) }
    val cachedBackdropUrl = remember(item.mediaId) { mutableStateOf<String?>(null) }
    LaunchedEffect(item.mediaId) {
        withContext(Dispatchers.IO) {
            loadContinueCardArtwork(item, WatchProgressDatabase.getDatabase(context.applicationContext), cachedLogoUrl, cachedBackdropUrl)
        }
    }
    val artwork = media?.backdropUrl?.ifEmpty { media.posterUrl }.orEmpty()
        .ifEmpty { cachedBackdropUrl.value.orEmpty() }.ifEmpty { item.thumbnailPath }
    Column(
        modifier = modifier
            .width(260.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .onFocusChanged { state ->
                isFocused = state.isFocused
                onFocusChange(state.isFocused)
                if (state.isFocused) onFocused()
            }
            .tvSoundFeedback()
            .onPreviewKeyEvent(onKeyEvent(onLongPress, onResume, keyDownTime, isLongPressHandled))
            .clickable(remember { MutableInteractionSource() }, null) { onResume() }
    ) {
        CardArtworkFrame(artwork, item.title, media?.releaseYear, 260.dp, 146.dp, isFocused, glow) {
            cachedLogoUrl.value?.let { logo ->
                AsyncImage(
                    model = logo,
                    contentDescription = item.title,
                    modifier = Modifier.align(Alignment.TopStart).padding(8.dp).height(36.dp).fillMaxWidth(0.6f),
                    contentScale = ContentScale.Fit,
                    alignment = Alignment.CenterStart
                )
            }
            Text(
                text = "▶",
                color = Color.White,
                fontSize = 22.sp,
                modifier = Modifier.align(Alignment.Center)
            )
            if (item.totalDurationMs > 0) {
                ProgressBar(
                    fraction = item.lastPositionMs.toFloat() / item.totalDurationMs,
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = item.title,
            color = if (isFocused) Color.White else Color.White.copy(alpha = 0.75f),
            fontSize = 12.sp,
            fontWeight = if (isFocused) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (item.totalDurationMs > 0) {
            // Whole minutes left, rounded down; under a minute shows 0.
            val minutesLeft = ((item.totalDurationMs - item.lastPositionMs).coerceAtLeast(0L) / 60000L)
            Text(text = "Quedan $minutesLeft min", color = Color.LightGray, fontSize = 10.sp)
        }
    }
}

/** Last card of a long row; opens the section grid of its category. */
@Composable
fun XuperSeeAllCard(title: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    var isFocused by remember { mutableStateOf(false) }
    val glow = LocalFocusGlowColor.current
    Box(
        modifier = modifier
            .size(width = 130.dp, height = 195.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (isFocused) Color.White else TeveSurfaceVariant)
            .border(if (isFocused) 3.dp else 1.dp, if (isFocused) glow else TevePurpleLight.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
            .onFocusChanged { isFocused = it.isFocused }
            .tvSoundFeedback()
            .clickable(remember { MutableInteractionSource() }, null) { onClick() }
            .padding(10.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Text(text = "➜", color = if (isFocused) Color.Black else TevePurpleLight, fontSize = 26.sp)
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Ver todo",
                color = if (isFocused) Color.Black else Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = title,
                color = if (isFocused) Color.DarkGray else Color.LightGray,
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
