package com.melritix.flipegramtv.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.tmdb.TmdbRepository
import com.melritix.flipegramtv.ui.components.tvSoundFeedback
import com.melritix.flipegramtv.ui.theme.TeveBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Billboard at the top of a tab: backdrop, logo or title, year, rating, genres and overview, and
 * the play, info and My List buttons. Focusing a button reports "HERO_PLAY" / "HERO_INFO" through
 * [onButtonFocused]; down and up leave the hero through [onNavigateDown] and [onNavigateUp]; a long
 * press on play calls [onMore]. [badgeLabel] names the row a featured candidate came from.
 */
@Composable
fun XuperHeroBillboard(
    item: MediaItem?,
    accentColor: Color,
    isFavorite: Boolean,
    playFocusRequester: FocusRequester,
    onButtonFocused: (String) -> Unit,
    infoFocusRequester: FocusRequester,
    favoriteFocusRequester: FocusRequester,
    downFocusRequester: FocusRequester,
    onNavigateDown: () -> Unit,
    onNavigateUp: () -> Unit,
    onPlay: () -> Unit,
    onInfo: () -> Unit,
    onFavorite: () -> Unit,
    onMore: () -> Unit,
    badgeLabel: String?
) {
    // Logo, rating and genres the item lacks are filled from the TMDB cache, the logo also from TMDB.
    val context = LocalContext.current
    val heroLogoUrl = remember(item) { mutableStateOf(item?.logoUrl) }
    val heroRating = remember(item) { mutableStateOf(item?.rating ?: 0.0) }
    val heroGenres = remember(item) { mutableStateOf(item?.genres.orEmpty()) }
    LaunchedEffect(item) {
        val hero = item ?: return@LaunchedEffect
        withContext(Dispatchers.IO) {
            val db = WatchProgressDatabase.getDatabase(context.applicationContext)
            loadHeroBillboardLogo(hero, db, TmdbRepository(tmdbCacheDao = db.tmdbCacheDao()), context, heroLogoUrl, heroRating, heroGenres)
        }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(380.dp)
    ) {
        val backdrop = item?.backdropUrl?.ifEmpty { item.posterUrl }.orEmpty()
        if (backdrop.isNotEmpty()) {
            AsyncImage(
                model = backdrop,
                contentDescription = item?.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Brush.horizontalGradient(listOf(accentColor.copy(alpha = 0.45f), TeveBackground)))
            )
        }
        // Left and bottom shades keep the text readable over bright backdrops.
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.horizontalGradient(listOf(TeveBackground, TeveBackground.copy(alpha = 0.6f), Color.Transparent)))
        )
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color.Transparent, TeveBackground), startY = 200f))
        )
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth(0.55f)
                .padding(start = 32.dp, bottom = 24.dp)
        ) {
            if (!badgeLabel.isNullOrBlank()) {
                Text(
                    text = badgeLabel,
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(accentColor.copy(alpha = 0.8f))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                )
                Spacer(Modifier.height(10.dp))
            }
            if (item == null) {
                Text(text = "Preparando tu catálogo…", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            } else {
                if (!heroLogoUrl.value.isNullOrEmpty()) {
                    AsyncImage(
                        model = heroLogoUrl.value,
                        contentDescription = item.title,
                        modifier = Modifier
                            .height(90.dp)
                            .fillMaxWidth(0.8f),
                        contentScale = ContentScale.Fit,
                        alignment = Alignment.CenterStart
                    )
                } else {
                    Text(
                        text = item.title,
                        color = Color.White,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(Modifier.height(8.dp))
                val meta = buildList {
                    if (item.releaseYear.isNotBlank()) add(item.releaseYear)
                    if (heroRating.value > 0) add("★ ${"%.1f".format(heroRating.value)}")
                    if (heroGenres.value.isNotEmpty()) add(heroGenres.value.take(3).joinToString(", "))
                    if (item.isSeries || item.isForumTopic) add("Serie")
                }
                if (meta.isNotEmpty()) {
                    Text(text = meta.joinToString("  •  "), color = Color.LightGray, fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                }
                if (item.overview.isNotBlank()) {
                    Text(
                        text = item.overview,
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(14.dp))
                }
            }
            val verticalKeys: (KeyEvent) -> Boolean = { event ->
                val native = event.nativeKeyEvent
                if (native.action == android.view.KeyEvent.ACTION_DOWN) {
                    when (native.keyCode) {
                        android.view.KeyEvent.KEYCODE_DPAD_DOWN -> { onNavigateDown(); true }
                        android.view.KeyEvent.KEYCODE_DPAD_UP -> { onNavigateUp(); true }
                        else -> false
                    }
                } else false
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                HeroButton(
                    label = if (item?.isForumTopic == true) "▶ Ver Capítulos" else "▶ Reproducir",
                    focusRequester = playFocusRequester,
                    downFocusRequester = downFocusRequester,
                    accentColor = accentColor,
                    onFocused = { onButtonFocused("HERO_PLAY") },
                    onClick = { if (item != null) onPlay() },
                    onLongClick = { if (item != null) onMore() },
                    keys = verticalKeys
                )
                HeroButton(
                    label = "ℹ Más info",
                    focusRequester = infoFocusRequester,
                    downFocusRequester = downFocusRequester,
                    accentColor = accentColor,
                    onFocused = { onButtonFocused("HERO_INFO") },
                    onClick = { if (item != null) onInfo() },
                    onLongClick = null,
                    keys = verticalKeys
                )
                HeroButton(
                    label = if (isFavorite) "⭐ En Mi Lista" else "☆ Mi Lista",
                    focusRequester = favoriteFocusRequester,
                    downFocusRequester = downFocusRequester,
                    accentColor = accentColor,
                    onFocused = { onButtonFocused("HERO_INFO") },
                    onClick = { if (item != null) onFavorite() },
                    onLongClick = null,
                    keys = verticalKeys
                )
            }
        }
    }
}

@Composable
private fun HeroButton(
    label: String,
    focusRequester: FocusRequester,
    downFocusRequester: FocusRequester,
    accentColor: Color,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    keys: (KeyEvent) -> Boolean
) {
    var isFocused by remember { mutableStateOf(false) }
    val keyDownTime = remember { mutableLongStateOf(0L) }
    val isLongPressHandled = remember { mutableStateOf(false) }
    val select = onKeyEvent(onLongClick, onClick, keyDownTime, isLongPressHandled)
    val scale by animateFloatAsState(if (isFocused) 1.08f else 1f, tween(120), label = "heroButtonScale")
    Box(
        modifier = Modifier
            .focusRequester(focusRequester)
            .focusProperties { down = downFocusRequester }
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(RoundedCornerShape(10.dp))
            .background(if (isFocused) Color.White else Color.White.copy(alpha = 0.14f))
            .border(if (isFocused) 2.dp else 1.dp, if (isFocused) accentColor else Color.White.copy(alpha = 0.2f), RoundedCornerShape(10.dp))
            .onFocusChanged { state ->
                isFocused = state.isFocused
                if (state.isFocused) onFocused()
            }
            .tvSoundFeedback()
            .onPreviewKeyEvent { event -> keys(event) || select(event) }
            .clickable(remember { MutableInteractionSource() }, null) { onClick() }
            .padding(horizontal = 18.dp, vertical = 10.dp)
    ) {
        Text(
            text = label,
            color = if (isFocused) Color.Black else Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
