/*
 * Builds the TV detail page for one media item: a full-screen backdrop, a left column with title,
 * metadata and round secondary buttons, a right column with an audio and quality line, a resume
 * bar and stacked action buttons, and an optional row of similar titles below the first screen.
 * MovieDetailScreen fills its state from the item first. An effect then replaces those fields with
 * TMDb-enriched values and loads a trailer URL and similar titles. Room flows for watch progress
 * and favorites drive the completed badge, the progress bar and the Play label. Both button
 * composables report focus and confirm key-downs back to the screen, which tracks the last focused
 * button key so it can move focus back after dialogs, the trailer overlay and lifecycle pauses.
 */
package com.melritix.flipegramtv.ui.detail

import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.melritix.flipegramtv.data.db.FavoriteMovieEntity
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.poster.ManualPosterManager
import com.melritix.flipegramtv.data.tmdb.TmdbRepository
import com.melritix.flipegramtv.ui.components.ChangePosterDialog
import com.melritix.flipegramtv.ui.components.CorrectMetadataDialog
import com.melritix.flipegramtv.ui.components.EmbeddedTrailerOverlay
import com.melritix.flipegramtv.ui.components.SimilarTitlesRow
import com.melritix.flipegramtv.ui.components.TechBadgesRow
import com.melritix.flipegramtv.ui.components.extractBadges
import com.melritix.flipegramtv.ui.components.formatDuration
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Round 46 dp icon button for the secondary actions. When focused it zooms and turns red. The
 * caller's modifier is inserted after focusRequester and before size and clip, so focusProperties
 * passed in apply to this same node. buttonKey is passed to onFocused and onConfirmDown, so one
 * screen-level handler can tell the buttons apart.
 */
@Composable
fun DetailSecondaryButton(
    buttonKey: String,
    icon: ImageVector,
    contentDescription: String,
    focusRequester: FocusRequester,
    modifier: Modifier,
    tint: Color? = null,
    onFocused: (String) -> Unit,
    onConfirmDown: (String) -> Unit,
    onClick: () -> Unit
) {
    // Local focus flag, set only by onFocusChanged below; every visual difference between focused
    // and idle reads from it.
    var isFocused by remember { mutableStateOf(false) }
    // A short 120 ms tween keeps the zoom in step with fast D-pad movement. Because scale is the
    // first modifier, the fill and border grow with the button.
    val scale by animateFloatAsState(
        targetValue = if (isFocused) 1.15f else 1f,
        animationSpec = tween(120),
        label = "secBtnScale"
    )
    // The fill animates between solid red and a 12% white wash over the same 120 ms as the scale.
    val containerBg by animateColorAsState(
        targetValue = if (isFocused) Color(0xFFE50914) else Color.White.copy(alpha = 0.12f),
        animationSpec = tween(120),
        label = "secBtnBg"
    )
    // A focused icon is always white over the red fill. Otherwise the caller's tint wins, and with
    // no tint the icon is 90% white. The favorite button uses this to show amber when the item is
    // in the list.
    val iconTint = if (isFocused) Color.White else tint ?: Color.White.copy(alpha = 0.9f)

    // The order is scale, requester, caller modifier, then fixed size, circular clip, fill and
    // border, followed by the focus and key handlers and the click handler.
    Box(
        modifier = Modifier
            .scale(scale)
            .focusRequester(focusRequester)
            .then(modifier)
            .size(46.dp)
            .clip(CircleShape)
            .background(containerBg)
            .border(
                width = if (isFocused) 2.dp else 1.dp,
                color = if (isFocused) Color.White else Color.White.copy(alpha = 0.2f),
                shape = CircleShape
            )
            .onFocusChanged {
                // Focus is written into local state before the screen is notified. The screen
                // hears only about gaining focus, never about losing it.
                isFocused = it.isFocused
                if (it.isFocused) onFocused(buttonKey)
            }
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown &&
                    (event.key == Key.DirectionCenter || event.key == Key.Enter)
                ) {
                    // A key-down of center or Enter only tells the screen that a confirm press
                    // started; the action itself waits for the key-up.
                    onConfirmDown(buttonKey)
                }
                // Returning false leaves the key-down unconsumed, so it still reaches the handlers
                // further along.
                false
            }
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyUp &&
                    (event.key == Key.DirectionCenter || event.key == Key.Enter)
                ) {
                    // The action fires on key-up and the event is consumed, so holding the key
                    // runs it once, on release.
                    onClick()
                    true
                } else {
                    // Any other key, such as the arrows, is left unconsumed so focus can move.
                    false
                }
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onClick() }
            ),
        contentAlignment = Alignment.Center
    ) {
        // The button has no visible text, so contentDescription carries its accessible label.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = iconTint,
            modifier = Modifier.size(22.dp)
        )
    }
}

/**
 * Wide pill button with an icon and a label, used for Play, the external player and the trailer.
 * It uses the same focus and key handling as DetailSecondaryButton. focusRequester may be null, in
 * which case no requester is attached. isPrimary chooses between a filled violet style and a
 * translucent one.
 */
@Composable
fun MovieActionButton(
    buttonKey: String,
    icon: ImageVector,
    label: String,
    isPrimary: Boolean,
    focusRequester: FocusRequester?,
    modifier: Modifier,
    onFocused: (String) -> Unit,
    onConfirmDown: (String) -> Unit,
    onClick: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    // The zoom is only 1.06x, smaller than on the round buttons, because this button spans the
    // full column width.
    val buttonScale by animateFloatAsState(
        targetValue = if (isFocused) 1.06f else 1f,
        animationSpec = tween(120),
        label = "btnScale"
    )
    val containerBg by animateColorAsState(
        targetValue = when {
            // There are four fill states: focused primary is solid cyan, focused secondary has a
            // 25% cyan tint, idle primary is solid violet, and idle secondary is a 10% white wash.
            isFocused && isPrimary -> Color(0xFF00E5FF)
            isFocused && !isPrimary -> Color(0xFF00E5FF).copy(alpha = 0.25f)
            !isFocused && isPrimary -> Color(0xFF7C3AED)
            else -> Color.White.copy(alpha = 0.1f)
        },
        animationSpec = tween(120),
        label = "btnBg"
    )
    // Dark content is used only on the solid cyan fill of a focused primary button; every other
    // state keeps white for contrast.
    val contentColor = if (isFocused && isPrimary) Color(0xFF0A0A10) else Color.White
    // Focus always gives a white border. Idle primary buttons keep a violet edge at 60% alpha, and
    // idle secondary buttons a faint white one.
    val borderColor = when {
        isFocused -> Color.White
        isPrimary -> Color(0xFF7C3AED).copy(alpha = 0.6f)
        else -> Color.White.copy(alpha = 0.15f)
    }

    // The order is scale, then the optional requester, then the caller's size and focusProperties,
    // then clip, fill and border. Padding comes last, so it insets the icon and label inside the
    // drawn background.
    Row(
        modifier = Modifier
            .scale(buttonScale)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .then(modifier)
            .clip(RoundedCornerShape(12.dp))
            .background(containerBg)
            .border(
                width = if (isFocused) 2.dp else 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(12.dp)
            )
            .onFocusChanged {
                isFocused = it.isFocused
                if (it.isFocused) onFocused(buttonKey)
            }
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown &&
                    (event.key == Key.DirectionCenter || event.key == Key.Enter)
                ) {
                    // Same split as the round button: the key-down only reports the press, and the
                    // action waits for the key-up.
                    onConfirmDown(buttonKey)
                }
                false
            }
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyUp &&
                    (event.key == Key.DirectionCenter || event.key == Key.Enter)
                ) {
                    // Consumed on key-up, so the action runs once per press.
                    onClick()
                    true
                } else {
                    false
                }
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onClick() }
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // The icon is decorative; the Text label next to it supplies the meaning.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = contentColor,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = label,
            color = contentColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// ══════════════════════════════════════════════════════════════════════
// MOVIE DETAIL SCREEN
// ══════════════════════════════════════════════════════════════════════
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun MovieDetailScreen(
    item: MediaItem,
    allItems: List<MediaItem>,
    onPlay: (MediaItem) -> Unit,
    onPlayExternal: ((MediaItem) -> Unit)?,
    onOpenSimilar: ((MediaItem) -> Unit)?,
    onPosterChanged: ((String) -> Unit)?,
    onMetadataChanged: ((MediaItem) -> Unit)?,
    onBack: () -> Unit,
    focusRequestKey: Int,
    modifier: Modifier = Modifier
) {
    // The optional callbacks each gate a feature. onPlayExternal decides whether the external
    // button exists, and the other callbacks are invoked only when non-null. focusRequestKey is a
    // value the host changes to pull focus back to Play. The context feeds the manual poster
    // lookup, the database and the Coil image requests.
    val context = LocalContext.current
    // Coroutine scope tied to this composition; favorite writes launch here and are cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()

    // States for secondary actions
    var showChangePosterDialog by remember { mutableStateOf(false) }
    // These two dialog flags also block the resume-time refocus and make the restore effect wait
    // until both dialogs are closed.
    var showCorrectMetadataDialog by remember { mutableStateOf(false) }

    // Keyed on item.id, so it logs once per opened item rather than on every recomposition.
    LaunchedEffect(item.id) {
        Log.d("MovieDetailScreen", "Opened detail for ${item.id}")
    }

    // One requester per focusable control. The controls reference each other's requesters in
    // focusProperties, which builds an explicit D-pad map instead of relying on geometric search.
    val playFocusRequester = remember { FocusRequester() }
    val externalFocusRequester = remember { FocusRequester() }
    val favoriteFocusRequester = remember { FocusRequester() }
    val posterFocusRequester = remember { FocusRequester() }
    val metadataFocusRequester = remember { FocusRequester() }
    val trailerFocusRequester = remember { FocusRequester() }
    // Attached to the first card of the similar titles row. It becomes a down target only while
    // that row is shown.
    val similarFirstFocusRequester = remember { FocusRequester() }

    // State keyed on item.id resets when a different item is shown, so a trailer URL or an open
    // overlay never carries over.
    var trailerUrl by remember(item.id) { mutableStateOf<String?>(null) }
    var showTrailer by remember(item.id) { mutableStateOf(false) }
    // Not keyed on item.id: the last focused button key outlives item changes and is what pause
    // and dialog restores fall back on.
    var lastFocusedKey by remember { mutableStateOf<String?>(null) }
    var lastConfirmDownAt by remember { mutableLongStateOf(0L) }
    // Key to refocus after a dialog, the overlay or a pause; the restore effect clears it once it
    // has run.
    var focusToRestore by remember { mutableStateOf<String?>(null) }
    // Counter bumped by each dismiss. Every change relaunches the restore effect, and the starting
    // 0 makes the first launch do nothing.
    var focusRestoreTrigger by remember { mutableIntStateOf(0) }

    // A manually chosen poster, when the manager has one for this item, overrides the catalogue
    // poster.
    var posterUrl by remember(item.id) {
        mutableStateOf(ManualPosterManager.getManualPosterForItem(item, context) ?: item.posterUrl)
    }
    // The backdrop starts from the item's backdrop, or from its poster when the backdrop is empty,
    // passed through formatBackdropUrl. Enrichment or a correction may replace it later.
    var backdropUrl by remember(item.id) {
        mutableStateOf(TmdbRepository.formatBackdropUrl(item.backdropUrl.ifEmpty { item.posterUrl }))
    }
    // Displayed metadata lives in local state filled from the item, so enrichment and corrections
    // can overwrite it without touching the MediaItem.
    var logoUrl by remember(item.id) { mutableStateOf(item.logoUrl) }
    var rating by remember(item.id) { mutableStateOf(item.rating) }
    var genres by remember(item.id) { mutableStateOf(item.genres) }
    var cast by remember(item.id) { mutableStateOf(item.cast) }
    // A null director becomes an empty string, which hides the director row.
    var director by remember(item.id) { mutableStateOf(item.director ?: "") }

    // The database and its DAOs are obtained once per composition; only the flows below keep
    // emitting.
    val database = remember { WatchProgressDatabase.getDatabase(context) }
    val favoriteDao = remember { database.favoriteDao() }
    val progressDao = remember { database.watchProgressDao() }
    // Every progress row is collected and then filtered here. Because the initial value is an
    // empty list, the page first renders as unwatched until Room emits.
    val allProgress by progressDao.getAllProgress().collectAsState(initial = emptyList())

    // The first progress row whose mediaId matches, recomputed whenever the list emits or the item
    // changes.
    val progressEntity = remember(allProgress, item.id) {
        allProgress.firstOrNull { it.mediaId == item.id }
    }
    // Counts as completed if the row says so, or if playback passed 90% of a known duration.
    // Example: a total of 7,200,000 ms and a position of 6,480,000 ms is exactly 90%, so it counts
    // as completed. With a zero or negative duration, only the flag can mark the item completed.
    val isCompleted = remember(progressEntity) {
        progressEntity != null && (
            progressEntity.isCompleted ||
                (progressEntity.totalDurationMs > 0L &&
                    progressEntity.lastPositionMs >= progressEntity.totalDurationMs * 0.9)
            )
    }
    // Resume fraction, or null when there is nothing to resume: no row, already completed, unknown
    // duration, or one second or less played. The 0.02 floor keeps a tiny start visible: 60,000 ms
    // of 6,000,000 ms is 0.01, which is drawn as 0.02. Since 90% already counts as completed, a
    // non-null value is always below 0.9.
    val progressFraction = remember(progressEntity, isCompleted) {
        if (progressEntity == null || isCompleted || progressEntity.totalDurationMs <= 0L ||
            progressEntity.lastPositionMs <= 1000L
        ) {
            null
        } else {
            (progressEntity.lastPositionMs.toFloat() / progressEntity.totalDurationMs).coerceIn(0.02f, 1f)
        }
    }
    // Keyed on the raw position, duration and completion, so it logs only when those actually
    // change.
    LaunchedEffect(progressEntity?.lastPositionMs, progressEntity?.totalDurationMs, isCompleted) {
        Log.d("MovieDetailScreen", "Progress for ${item.id}: $progressFraction (completed=$isCompleted)")
    }

    // Favorite state from a Room flow. It starts as false, so the outline icon shows until the
    // first emission.
    val isFavorite by favoriteDao.isFavorite(item.id).collectAsState(initial = false)

    // Filled by the enrichment effect. While it is empty, the similar row is hidden and down moves
    // from the buttons are cancelled.
    var similarTitles by remember(item.id) { mutableStateOf(emptyList<MediaItem>()) }

    // The repository uses the application context's database for its TMDb cache and is rebuilt
    // only if the context changes.
    val repository = remember(context) {
        TmdbRepository(
            tmdbCacheDao = WatchProgressDatabase.getDatabase(context.applicationContext).tmdbCacheDao()
        )
    }

    // Warms the start of the film's file so playback begins sooner.
    LaunchedEffect(item.id) { MovieDetailScreenWarmupTask(item).run() }

    // Enrich the item with TMDb details, trailer and similar titles
    LaunchedEffect(item.id) {
        // If enrichment returns null, the effect ends there: the item keeps its own data and gets
        // no trailer and no similar titles. The effect restarts, cancelling the old run, whenever
        // item.id changes.
        val enriched = repository.enrichMediaItem(item) ?: return@LaunchedEffect
        // Each field is overwritten only when the enriched value is present (non-empty text or
        // lists, or a rating above zero). A sparse TMDb result therefore never blanks data the
        // item already had.
        if (enriched.backdropUrl.isNotEmpty()) backdropUrl = TmdbRepository.formatBackdropUrl(enriched.backdropUrl)
        if (!enriched.logoUrl.isNullOrBlank()) logoUrl = enriched.logoUrl
        if (enriched.rating > 0.0) rating = enriched.rating
        if (enriched.genres.isNotEmpty()) genres = enriched.genres
        if (!enriched.director.isNullOrEmpty()) director = enriched.director ?: ""
        if (enriched.cast.isNotEmpty()) cast = enriched.cast
        // The trailer lookup and the similar-title search run one after the other, after
        // enrichment, using the enriched item. Similar titles are picked from allItems.
        trailerUrl = repository.getTrailerUrl(enriched)
        similarTitles = repository.findSimilarTitles(enriched, allItems)
    }

    // System back always goes to onBack. Closing the metadata dialog with Back is handled earlier,
    // by the root preview key handler.
    BackHandler { onBack() }

    // Remembered without a key, so it stays true after the first item. Later item changes do not
    // take initial focus here; the host uses focusRequestKey for that.
    var initialFocusDone by remember { mutableStateOf(false) }
    LaunchedEffect(item.id) {
        if (!initialFocusDone) {
            // requestFocus throws when the requester is not yet attached to a node, so a failure
            // here is swallowed instead of crashing the first frame.
            runCatching { playFocusRequester.requestFocus() }
            initialFocusDone = true
            // Set by hand because onFocused may not have fired yet, and the pause and restore
            // logic needs a key.
            lastFocusedKey = "PLAY"
        }
    }

    // Starts equal to the incoming key, so the first composition does not count as a request. Only
    // a later, different value from the host moves focus to Play.
    var lastHandledFocusRequest by remember { mutableIntStateOf(focusRequestKey) }
    LaunchedEffect(focusRequestKey) {
        if (focusRequestKey != lastHandledFocusRequest) {
            lastHandledFocusRequest = focusRequestKey
            runCatching { playFocusRequester.requestFocus() }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is added per lifecycle owner and removed on dispose, so it never stays
    // registered after the owner changes or the screen leaves.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // On pause, the current button key is saved for the next restore.
                Lifecycle.Event.ON_PAUSE -> focusToRestore = lastFocusedKey
                Lifecycle.Event.ON_RESUME -> {
                    // On resume, Play is focused only when no dialog is open and no saved key is
                    // pending.
                    if (!showChangePosterDialog && !showCorrectMetadataDialog && focusToRestore == null) {
                        runCatching { playFocusRequester.requestFocus() }
                    }
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Puts focus back on the button that opened a dialog once it closes
    LaunchedEffect(focusRestoreTrigger) {
        // Skips the first launch, while the trigger is still 0, and any launch while a dialog
        // remains open.
        if (focusRestoreTrigger == 0 || showChangePosterDialog || showCorrectMetadataDialog) return@LaunchedEffect
        // Uses the saved key, or the last focused key when none is saved. Only POSTER and METADATA
        // have their own branch; every other key, including TRAILER, FAVORITE and EXTERNAL_PLAYER,
        // lands on Play.
        val target = when (focusToRestore ?: lastFocusedKey) {
            "POSTER" -> posterFocusRequester
            "METADATA" -> metadataFocusRequester
            else -> playFocusRequester
        }
        runCatching { target.requestFocus() }
        // Cleared after the request so that a later resume can refocus Play.
        focusToRestore = null
    }

    // Root container with a dark background, a preview key hook for the metadata dialog, and an
    // enter rule that sends focus arriving from outside to Play.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0F0F0F))
            .onPreviewKeyEvent { event ->
                if (showCorrectMetadataDialog && event.key == Key.Back && event.type == KeyEventType.KeyUp) {
                    // A Back key-up while the metadata dialog is open closes the dialog and is
                    // consumed, so BackHandler does not also leave the screen.
                    showCorrectMetadataDialog = false
                    true
                } else {
                    false
                }
            }
            .focusProperties { enter = { playFocusRequester } }
    ) {
        // Falls back to the formatted poster when no backdrop is known. With neither, no image and
        // no scrims are drawn.
        val backdropToShow = backdropUrl.ifEmpty { TmdbRepository.formatBackdropUrl(posterUrl) }
        if (backdropToShow.isNotEmpty()) {
            // Uses a 400 ms crossfade. Load errors are only logged, which leaves the dark
            // background under the scrims.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(backdropToShow)
                    .crossfade(400)
                    .listener(
                        onError = { _, result ->
                            Log.w("MovieDetailScreen", "Backdrop failed for ${item.title}: $backdropToShow", result.throwable)
                        }
                    )
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Left-to-right scrim, 90% black at the left edge and clear by 1200 px, so the text
            // column stays readable over bright art.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.horizontalGradient(
                            colors = listOf(
                                Color.Black.copy(alpha = 0.9f),
                                Color.Black.copy(alpha = 0.7f),
                                Color.Black.copy(alpha = 0.2f),
                                Color.Transparent
                            ),
                            endX = 1200f
                        )
                    )
            )
            // Bottom scrim starting 400 px down and fading into the page background colour, so the
            // art blends into the area below.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color(0xFF0F0F0F).copy(alpha = 0.5f),
                                Color(0xFF0F0F0F).copy(alpha = 0.95f)
                            ),
                            startY = 400f
                        )
                    )
            )
        }

        // FocusRequester.Cancel blocks the move, so pressing down from the bottom controls does
        // nothing until similar titles exist.
        val downTarget = if (similarTitles.isNotEmpty()) similarFirstFocusRequester else FocusRequester.Cancel
        val hasExternalPlayer = onPlayExternal != null
        // Shared by the scrolling column and the similar-row callback that scrolls back to the
        // top.
        val scrollState = rememberScrollState()
        val actionScope = rememberCoroutineScope()

        // maxHeight is read so the first row is exactly one viewport tall; the similar titles sit
        // below it and are reached by scrolling.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val screenHeight = maxHeight

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(screenHeight)
                        .padding(horizontal = 48.dp, vertical = 36.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The left column takes 1.3 parts of the width against 0.9 for the right.
                    // SpaceBetween pins the info block to the top and the round buttons to the
                    // bottom.
                    Column(
                        modifier = Modifier
                            .weight(1.3f)
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.SpaceBetween
                    ) {
                        Column {
                            // The channel badge appears only when the item has a channel name. It
                            // is uppercased with Locale.ROOT, so the result does not depend on the
                            // device language.
                            if (item.channelName.isNotEmpty()) {
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(Color.White.copy(alpha = 0.12f))
                                        .padding(horizontal = 10.dp, vertical = 4.dp)
                                ) {
                                    Text(
                                        text = item.channelName.uppercase(Locale.ROOT),
                                        color = Color(0xFF00E5FF),
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold,
                                        letterSpacing = 1.2.sp
                                    )
                                }
                                Spacer(modifier = Modifier.height(10.dp))
                            }

                            // The failure flag is keyed on logoUrl, so a new logo URL gets a fresh
                            // attempt after a failed one.
                            var logoFailed by remember(logoUrl) { mutableStateOf(false) }
                            val currentLogo = logoUrl
                            if (!currentLogo.isNullOrBlank() && !logoFailed) {
                                // Decoded as ARGB_8888 with RGB_565 disallowed, so transparent
                                // logos keep their alpha channel. An error sets logoFailed, and on
                                // the next composition the text title replaces the logo.
                                AsyncImage(
                                    model = ImageRequest.Builder(context)
                                        .data(currentLogo)
                                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                                        .allowRgb565(false)
                                        .crossfade(300)
                                        .listener(onError = { _, _ -> logoFailed = true })
                                        .build(),
                                    contentDescription = item.title,
                                    modifier = Modifier
                                        .height(110.dp)
                                        .fillMaxWidth(0.85f),
                                    alignment = Alignment.CenterStart,
                                    contentScale = ContentScale.Fit
                                )
                            } else {
                                // The text title covers both no logo and a failed load. It is
                                // limited to two lines and has a heavy shadow for contrast on the
                                // backdrop.
                                Text(
                                    text = item.title,
                                    color = Color.White,
                                    fontSize = 32.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    lineHeight = 38.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2,
                                    style = TextStyle(
                                        shadow = Shadow(
                                            color = Color.Black.copy(alpha = 0.95f),
                                            offset = Offset(2f, 4f),
                                            blurRadius = 14f
                                        )
                                    )
                                )
                            }
                            Spacer(modifier = Modifier.height(14.dp))

                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                if (item.releaseYear.isNotEmpty()) {
                                    Text(
                                        text = item.releaseYear,
                                        color = Color.White.copy(alpha = 0.85f),
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                                // The rating badge shows only for positive ratings. Enrichment
                                // never writes a zero rating, but a correction can.
                                if (rating > 0.0) {
                                    Box(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(6.dp))
                                            .background(Color(0xFF01D277).copy(alpha = 0.2f))
                                            .border(1.dp, Color(0xFF01D277).copy(alpha = 0.7f), RoundedCornerShape(6.dp))
                                            .padding(horizontal = 7.dp, vertical = 2.dp)
                                    ) {
                                        Row(
                                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            Icon(
                                                imageVector = Icons.Default.Star,
                                                contentDescription = null,
                                                tint = Color(0xFFFFD700),
                                                modifier = Modifier.size(13.dp)
                                            )
                                            // Locale.US forces a dot decimal, so 7.46 becomes "7.5
                                            // TMDb" on any device.
                                            Text(
                                                text = String.format(Locale.US, "%.1f TMDb", rating),
                                                color = Color.White,
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                    }
                                }
                                // Duration formatted from milliseconds and text, falling back to
                                // the raw text when formatDuration returns null. An empty result
                                // hides the label.
                                val durationLabel = remember(item.durationMs, item.durationText) {
                                    formatDuration(item.durationMs, item.durationText) ?: item.durationText
                                }
                                if (durationLabel.isNotEmpty()) {
                                    Text(
                                        text = durationLabel,
                                        color = Color.White.copy(alpha = 0.85f),
                                        fontSize = 15.sp
                                    )
                                }
                                // The watched badge uses the same isCompleted rule as the Play
                                // label, so both change together when progress crosses 90%.
                                if (isCompleted) {
                                    Box(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(6.dp))
                                            .background(Color(0xEE1B5E20))
                                            .border(0.5.dp, Color(0xFF81C784).copy(alpha = 0.7f), RoundedCornerShape(6.dp))
                                            .padding(horizontal = 7.dp, vertical = 2.dp)
                                    ) {
                                        Text(
                                            text = "\u2713 VISTO",
                                            color = Color(0xFFE8F5E9),
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }

                            // Duration badges are dropped here because the duration already
                            // appears in the row above.
                            val visibleBadges = remember(item) {
                                extractBadges(item).filter { it.type != TechBadgeType.DURATION }
                            }
                            if (visibleBadges.isNotEmpty()) {
                                Spacer(modifier = Modifier.height(10.dp))
                                TechBadgesRow(visibleBadges, null)
                            }

                            if (genres.isNotEmpty()) {
                                Spacer(modifier = Modifier.height(12.dp))
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = "G\u00c9NEROS",
                                        color = Color.White.copy(alpha = 0.5f),
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold,
                                        letterSpacing = 1.2.sp
                                    )
                                    // At most four genres are shown as chips.
                                    genres.take(4).forEach { genre ->
                                        Box(
                                            modifier = Modifier
                                                .clip(RoundedCornerShape(12.dp))
                                                .background(Color.White.copy(alpha = 0.1f))
                                                .border(0.5.dp, Color.White.copy(alpha = 0.18f), RoundedCornerShape(12.dp))
                                                .padding(horizontal = 10.dp, vertical = 3.dp)
                                        ) {
                                            Text(
                                                text = genre,
                                                color = Color.White.copy(alpha = 0.9f),
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.Medium
                                            )
                                        }
                                    }
                                }
                            }

                            if (director.isNotEmpty()) {
                                Spacer(modifier = Modifier.height(10.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = "DIRECCI\u00d3N: ",
                                        color = Color.White.copy(alpha = 0.5f),
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold,
                                        letterSpacing = 1.2.sp
                                    )
                                    Text(
                                        text = director,
                                        color = Color.White.copy(alpha = 0.9f),
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                            }

                            if (cast.isNotEmpty()) {
                                Spacer(modifier = Modifier.height(6.dp))
                                Row(
                                    modifier = Modifier.fillMaxWidth(0.95f),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    Text(
                                        text = "REPARTO: ",
                                        color = Color.White.copy(alpha = 0.5f),
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold,
                                        letterSpacing = 1.2.sp
                                    )
                                    // The first five cast names, joined with commas and cut off
                                    // after two lines.
                                    Text(
                                        text = cast.take(5).joinToString(", "),
                                        color = Color.White.copy(alpha = 0.85f),
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Normal,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 2
                                    )
                                }
                            }

                            Spacer(modifier = Modifier.height(12.dp))
                            Text(
                                text = "RESUMEN",
                                color = Color.White.copy(alpha = 0.5f),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.5.sp
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            // When the overview is empty, a fixed Spanish placeholder is shown
                            // instead; the text is limited to three lines.
                            Text(
                                text = item.overview.ifEmpty { "Sin descripci\u00f3n disponible para este t\u00edtulo." },
                                color = Color.White.copy(alpha = 0.85f),
                                fontSize = 13.sp,
                                lineHeight = 20.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 3
                            )
                        }

                        // The round buttons run Favorite, Poster, Metadata from left to right.
                        // Pressing right on Metadata jumps across to Play, and down from any of
                        // them goes to the similar row or nowhere.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            DetailSecondaryButton(
                                buttonKey = "FAVORITE",
                                icon = if (isFavorite) Icons.Default.Check else Icons.Default.FavoriteBorder,
                                contentDescription = if (isFavorite) "En Mi Lista" else "A\u00f1adir a Mi Lista",
                                focusRequester = favoriteFocusRequester,
                                modifier = Modifier.focusProperties {
                                    right = posterFocusRequester
                                    down = downTarget
                                },
                                tint = if (isFavorite) Color(0xFFFBBF24) else null,
                                onFocused = { lastFocusedKey = it },
                                onConfirmDown = { lastConfirmDownAt = SystemClock.uptimeMillis() },
                                onClick = {
                                    scope.launch {
                                        // Toggles based on the collected state. A favorite is
                                        // removed by id; otherwise a new entity is stored with the
                                        // poster currently shown, so a manually chosen poster is
                                        // saved too.
                                        if (isFavorite) {
                                            favoriteDao.deleteFavorite(item.id)
                                        } else {
                                            favoriteDao.insertFavorite(FavoriteMovieEntity.fromMediaItem(item.copy(posterUrl = posterUrl)))
                                        }
                                    }
                                }
                            )
                            // Opens the poster dialog; when the dialog closes, focus comes back
                            // here through the POSTER key.
                            DetailSecondaryButton(
                                buttonKey = "POSTER",
                                icon = Icons.Default.Image,
                                contentDescription = "Cambiar Car\u00e1tula",
                                focusRequester = posterFocusRequester,
                                modifier = Modifier.focusProperties {
                                    left = favoriteFocusRequester
                                    right = metadataFocusRequester
                                    down = downTarget
                                },
                                onFocused = { lastFocusedKey = it },
                                onConfirmDown = { lastConfirmDownAt = SystemClock.uptimeMillis() },
                                onClick = { showChangePosterDialog = true }
                            )
                            // Opens the correction dialog; when the dialog closes, focus comes
                            // back here through the METADATA key.
                            DetailSecondaryButton(
                                buttonKey = "METADATA",
                                icon = Icons.Default.Edit,
                                contentDescription = "Corregir Informaci\u00f3n",
                                focusRequester = metadataFocusRequester,
                                modifier = Modifier.focusProperties {
                                    left = posterFocusRequester
                                    right = playFocusRequester
                                    down = downTarget
                                },
                                onFocused = { lastFocusedKey = it },
                                onConfirmDown = { lastConfirmDownAt = SystemClock.uptimeMillis() },
                                onClick = { showCorrectMetadataDialog = true }
                            )
                        }
                    }

                    Spacer(modifier = Modifier.width(36.dp))

                    Box(
                        modifier = Modifier
                            .weight(0.9f)
                            .fillMaxHeight()
                            .padding(28.dp)
                    ) {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Badges are parsed once per item. A missing quality or language badge
                            // falls back to a fixed default, so the line always shows both values.
                            val badges = remember(item) { extractBadges(item) }
                            val quality = badges.firstOrNull { it.type == TechBadgeType.QUALITY }?.label ?: "1080p"
                            val language = badges.firstOrNull { it.type == TechBadgeType.LANGUAGE }?.label ?: "Espa\u00f1ol"

                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                                    contentDescription = null,
                                    tint = Color.LightGray,
                                    modifier = Modifier.size(18.dp)
                                )
                                Text(
                                    text = "$language \u2022 $quality",
                                    color = Color.White.copy(alpha = 0.85f),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }

                            // The resume bar shows only when there is a fraction. The inner fill
                            // is that fraction of the track width, so 0.25 fills a quarter.
                            if (progressFraction != null) {
                                Spacer(modifier = Modifier.height(18.dp))
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth(0.9f)
                                        .height(5.dp)
                                        .clip(RoundedCornerShape(3.dp))
                                        .background(Color.White.copy(alpha = 0.15f))
                                ) {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxHeight()
                                            .fillMaxWidth(progressFraction)
                                            .background(
                                                Brush.horizontalGradient(
                                                    listOf(Color(0xFF00B0FF), Color(0xFF00E5FF))
                                                )
                                            )
                                    )
                                }
                            }

                            Spacer(modifier = Modifier.height(24.dp))

                            // The label follows progress. Completed items get the rewatch label. A
                            // fraction gives its percent clamped to 1..99: 0.02 shows as 2% and
                            // 0.415 as 41%. Anything else gets the plain play label.
                            val playLabel = when {
                                isCompleted -> "Volver a Ver"
                                progressFraction != null ->
                                    "Continuar Viendo (" + (progressFraction * 100f).toInt().coerceIn(1, 99) + "%)"
                                else -> "Reproducir"
                            }
                            // Down from Play goes to the next button that exists: the external
                            // player, then the trailer, then the similar row or nowhere.
                            val playDownTarget = when {
                                hasExternalPlayer -> externalFocusRequester
                                trailerUrl != null -> trailerFocusRequester
                                else -> downTarget
                            }
                            // The item handed to the players carries the artwork shown on screen,
                            // falling back to the item's own URL for any blank value. The backdrop
                            // passed is the formatted value held in state. Built on each composition:
                            // MediaItem equals by id alone, so a remembered copy would outlive a corrected item.
                            val playItem = item.copy(
                                posterUrl = posterUrl.takeIf { it.isNotBlank() } ?: item.posterUrl,
                                backdropUrl = backdropUrl.takeIf { it.isNotBlank() } ?: item.backdropUrl,
                                logoUrl = logoUrl?.takeIf { it.isNotBlank() } ?: item.logoUrl
                            )

                            // The primary button. It is the target of initial focus, host refocus
                            // requests, the root enter rule and most restores.
                            MovieActionButton(
                                buttonKey = "PLAY",
                                icon = Icons.Default.PlayArrow,
                                label = playLabel,
                                isPrimary = true,
                                focusRequester = playFocusRequester,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(52.dp)
                                    .focusProperties {
                                        left = metadataFocusRequester
                                        down = playDownTarget
                                    },
                                onFocused = { lastFocusedKey = it },
                                onConfirmDown = { lastConfirmDownAt = SystemClock.uptimeMillis() },
                                onClick = { onPlay(playItem) }
                            )

                            // The external player button exists only when onPlayExternal was
                            // supplied; pressing left from it always jumps back to the Metadata
                            // button.
                            if (hasExternalPlayer) {
                                Spacer(modifier = Modifier.height(16.dp))
                                val externalDownTarget = if (trailerUrl != null) trailerFocusRequester else downTarget
                                MovieActionButton(
                                    buttonKey = "EXTERNAL_PLAYER",
                                    icon = Icons.AutoMirrored.Filled.OpenInNew,
                                    label = "Reproductor Externo",
                                    isPrimary = false,
                                    focusRequester = externalFocusRequester,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(48.dp)
                                        .focusProperties {
                                            left = metadataFocusRequester
                                            up = playFocusRequester
                                            down = externalDownTarget
                                        },
                                    onFocused = { lastFocusedKey = it },
                                    onConfirmDown = { lastConfirmDownAt = SystemClock.uptimeMillis() },
                                    onClick = { onPlayExternal?.invoke(playItem) }
                                )
                            }

                            // The trailer button appears once a trailer URL has been found. When
                            // there is no external button, its up link goes straight to Play.
                            if (trailerUrl != null) {
                                Spacer(modifier = Modifier.height(16.dp))
                                MovieActionButton(
                                    buttonKey = "TRAILER",
                                    icon = Icons.Default.PlayArrow,
                                    label = "Ver Tr\u00e1iler",
                                    isPrimary = false,
                                    focusRequester = trailerFocusRequester,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(48.dp)
                                        .focusProperties {
                                            left = metadataFocusRequester
                                            up = if (hasExternalPlayer) externalFocusRequester else playFocusRequester
                                            down = downTarget
                                        },
                                    onFocused = { lastFocusedKey = it },
                                    onConfirmDown = { lastConfirmDownAt = SystemClock.uptimeMillis() },
                                    onClick = { if (trailerUrl != null) showTrailer = true }
                                )
                            }
                        }
                    }
                }

                // Similar titles row below the first screen. The callback passed in scrolls to the
                // top before focusing Play, so Play is on screen when focus lands. Focus keys
                // reported by the row update lastFocusedKey, and a selected title goes to
                // onOpenSimilar if one was given.
                if (similarTitles.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Box(modifier = Modifier.padding(horizontal = 48.dp)) {
                        SimilarTitlesRow(
                            "Si te gust\u00f3, tambi\u00e9n te pueden gustar",
                            similarTitles,
                            similarFirstFocusRequester,
                            playFocusRequester,
                            {
                                actionScope.launch {
                                    scrollState.animateScrollTo(0)
                                    runCatching { playFocusRequester.requestFocus() }
                                }
                            },
                            { key: String -> lastFocusedKey = key },
                            { selected: MediaItem -> onOpenSimilar?.invoke(selected) }
                        )
                    }
                    Spacer(modifier = Modifier.height(36.dp))
                }
            }
        }

        // Saving updates the shown poster and informs the host. Dismissing clears the flag, saves
        // POSTER and bumps the trigger, which relaunches the restore effect with the dialog gone.
        if (showChangePosterDialog) {
            ChangePosterDialog(
                item = item,
                currentPosterUrl = posterUrl,
                isSeries = false,
                isPermanent = false,
                onPosterSelected = { newUrl ->
                    Log.i("TVAPP_DETAIL_FOCUS", "DIALOG_EVENT screen=MOVIE_DETAIL dialog=POSTER state=APPLIED")
                    posterUrl = newUrl
                    onPosterChanged?.invoke(newUrl)
                    Toast.makeText(context, "\ud83d\uddbc\ufe0f Car\u00e1tula actualizada", Toast.LENGTH_SHORT).show()
                },
                onDismiss = {
                    showChangePosterDialog = false
                    focusToRestore = "POSTER"
                    focusRestoreTrigger++
                }
            )
        }

        // The correction runs in actionScope. If applyCorrection returns null, nothing on screen
        // changes.
        if (showCorrectMetadataDialog) {
            CorrectMetadataDialog(
                item = item,
                onSelect = { correction ->
                    actionScope.launch {
                        val updated = repository.applyCorrection(item, correction) ?: return@launch
                        // Poster and backdrop are replaced only when non-empty. Logo, rating,
                        // genres, director and cast are taken as returned, so an empty corrected
                        // value clears what was shown.
                        if (updated.posterUrl.isNotEmpty()) posterUrl = updated.posterUrl
                        if (updated.backdropUrl.isNotEmpty()) backdropUrl = TmdbRepository.formatBackdropUrl(updated.backdropUrl)
                        logoUrl = updated.logoUrl
                        rating = updated.rating
                        genres = updated.genres
                        director = updated.director ?: ""
                        cast = updated.cast
                        // The trailer is looked up again for the corrected item before the host is
                        // told about the change.
                        trailerUrl = repository.getTrailerUrl(updated)
                        onMetadataChanged?.invoke(updated)
                    }
                },
                onDismiss = {
                    showCorrectMetadataDialog = false
                    focusToRestore = "METADATA"
                    focusRestoreTrigger++
                }
            )
        }

        // Copied to a local val so the null check smart-casts for the overlay call.
        val currentTrailer = trailerUrl
        if (showTrailer && currentTrailer != null) {
            // Closing the overlay saves TRAILER and bumps the trigger. Since the restore effect
            // has no TRAILER branch, focus returns to Play.
            EmbeddedTrailerOverlay(currentTrailer, item.title) {
                showTrailer = false
                focusToRestore = "TRAILER"
                focusRestoreTrigger++
            }
        }
    }
}
