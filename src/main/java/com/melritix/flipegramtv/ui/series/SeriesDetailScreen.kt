/*
 * Builds the TV detail screen for a series or a film saga. It shows a hero backdrop, the title
 * metadata, a row of action buttons, optional season tabs, the playable episode list and similar
 * titles. Episodes are parsed once into a season and episode cache, and that cache feeds the
 * season tabs and the per-season track list. Watch progress and favorites are read from Room as
 * flows, and TMDB data from the repository fills local state holders that the metadata dialog can
 * overwrite. D-pad focus is routed by hand through shared FocusRequesters, and a pending-target
 * plus tick pair restores focus after a dialog closes.
 */
package com.melritix.flipegramtv.ui.series

import android.content.Context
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
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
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
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.melritix.flipegramtv.data.db.FavoriteMovieEntity
import com.melritix.flipegramtv.data.db.TmdbEpisodeEntity
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.poster.ManualPosterManager
import com.melritix.flipegramtv.data.poster.PosterPriority
import com.melritix.flipegramtv.data.poster.rememberPosterState
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.tmdb.TmdbProductionDetails
import com.melritix.flipegramtv.data.tmdb.TmdbRepository
import com.melritix.flipegramtv.ui.components.ChangePosterDialog
import com.melritix.flipegramtv.ui.components.CorrectMetadataDialog
import com.melritix.flipegramtv.ui.components.EmbeddedTrailerOverlay
import com.melritix.flipegramtv.ui.components.SimilarTitlesRow
import com.melritix.flipegramtv.ui.components.TechBadgesRow
import com.melritix.flipegramtv.ui.components.extractBadges
import com.melritix.flipegramtv.ui.components.tvSoundFeedback
import com.melritix.flipegramtv.ui.home.DefaultCinematicPoster
import com.melritix.flipegramtv.ui.theme.TeveBackground
import com.melritix.flipegramtv.ui.theme.TeveCyanAccent
import com.melritix.flipegramtv.ui.theme.TeveFocusBorder
import com.melritix.flipegramtv.ui.theme.TevePurplePrimary
import com.melritix.flipegramtv.ui.theme.TeveSurface
import com.melritix.flipegramtv.ui.theme.TeveSurfaceVariant
import com.melritix.flipegramtv.ui.theme.TeveTextMuted
import com.melritix.flipegramtv.ui.theme.TeveTextPrimary
import com.melritix.flipegramtv.ui.theme.TeveTextSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.regex.Pattern

/**
 * Draws the detail screen for one item. `expectedEpisodeCount` is used only in the loading text
 * while `episodes` is still empty. A null `onFileClick` hides the "Archivos" button and removes it
 * from the focus chain. A new `focusTrigger` value sends focus back to Play. `onItemUpdated`
 * receives both TMDB-enriched items and manually corrected ones.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun SeriesDetailScreen(
    item: MediaItem,
    episodes: List<EpisodeItem>,
    libraryItems: List<MediaItem>,
    isResumeLoading: Boolean,
    expectedEpisodeCount: Int,
    onEpisodeClick: (EpisodeItem) -> Unit,
    onFileClick: ((EpisodeItem) -> Unit)?,
    onSimilarItemClick: (MediaItem) -> Unit,
    onPosterChanged: (String) -> Unit,
    onItemUpdated: (MediaItem) -> Unit,
    onDismiss: () -> Unit,
    focusTrigger: Int,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The database handle is remembered once per composition, so recompositions reuse the same
    // DAOs and flows instead of building them again.
    val database = remember { WatchProgressDatabase.getDatabase(context) }
    val watchProgressDao = remember { database.watchProgressDao() }
    val favoriteDao = remember { database.favoriteDao() }
    // Until the flow emits, the button reads as "not favorite" because of `initial = false`.
    val isFavorite by favoriteDao.isFavorite(item.id).collectAsState(initial = false)
    // This single progress list drives three things: the initial season and episode selection, the
    // Play or Continue label, and the progress badge and bar on each row.
    val watchProgressList by watchProgressDao.getAllProgress().collectAsState(initial = emptyList())

    // ── Pre-computar metadatos de temporadas una sola vez (evita re-parsear en cada render) ──
    data class EpCache(val episode: EpisodeItem, val season: Int, val epNum: Int)
    // Data parsed from the file name wins over the item's own fields. For example, a file named
    // like S02E05 with `ep.season = 1` is cached as season 2, episode 5. With nothing parsed and
    // no `season`, the season falls back to 1, and the episode number falls back to
    // `ep.episodeNumber`.
    val episodeCache = remember(episodes) {
        episodes.map { ep ->
            val fname = ep.fileName.ifEmpty { ep.title }
            val parsed = TitleParser.parse(fname)
            val s = parsed.season ?: ep.season ?: 1
            val e = parsed.episode ?: ep.episode ?: ep.episodeNumber
            EpCache(ep, s, e)
        }
    }
    // Seasons are unique and sorted ascending, so cached seasons 3, 1, 3 give [1, 3]. An empty
    // episode list still yields [1], so there is always one season to select.
    val allSeasons = remember(episodeCache) {
        episodeCache.map { it.season }.distinct().sorted().ifEmpty { listOf(1) }
    }
    // Because the state is keyed on `allSeasons`, it resets to the lowest season whenever the set
    // of seasons changes, for example when more episodes arrive.
    val displaySeasonState = remember(allSeasons) { mutableStateOf(allSeasons.firstOrNull() ?: 1) }
    var displaySeason by displaySeasonState
    // An item counts as a saga either by its duration marker or by a channel name containing
    // "Sagas" in any case. That choice switches the list between deduplicated films and per-season
    // episodes.
    val isSaga = remember(item) {
        item.durationText == "Saga" || item.channelName.contains("Sagas", ignoreCase = true)
    }
    // This tag is used only as the log tag for focus restore messages.
    val screenTag = if (isSaga) "SAGA_DETAIL" else "SERIES_DETAIL"

    // ── Primera aparición por nombre limpio (sagas) o filtro por temporada cacheada ──
    val playbackTracks = remember(isSaga, displaySeason, episodeCache) {
        // Sagas ignore seasons entirely and list every distinct film. Series show only the
        // episodes of the season on display.
        if (isSaga) {
            val seenNames = mutableSetOf<String>()
            episodeCache
                .map { it.episode }
                .filter { ep ->
                    val name = ep.fileName.ifEmpty { ep.title }
                    // After `TitleParser.cleanMovieTitle`, a leading "N." numbering prefix and the
                    // spaces after it are removed. The name is then lowercased with the root
                    // locale and trimmed, so "2. Alien" and "alien" become the same key.
                    val cleanName = Pattern.compile("^\\d+\\.\\s*").matcher(TitleParser.cleanMovieTitle(name)).replaceAll("")
                        .lowercase(Locale.ROOT).trim()
                    // Rows whose name cleans down to empty are always kept. A non-empty name is
                    // kept only the first time `seenNames.add` accepts it, so later duplicates are
                    // dropped and list order decides which copy survives.
                    if (cleanName.isEmpty() || !seenNames.add(cleanName)) cleanName.isEmpty() else true
                }
        } else {
            // Season values come from the precomputed cache, so changing `displaySeason` filters
            // the cache without parsing any file name again.
            episodeCache
                .filter { it.season == displaySeason }
                .map { it.episode }
        }
    }

    // Holds the episode the user last focused in the list. The Play and Files buttons act on it,
    // and the first-watched search can preset it.
    val focusedEpisode = remember { mutableStateOf<EpisodeItem?>(null) }
    // One requester per focus target. The `focusProperties` blocks below use them to wire explicit
    // up, down, left and right moves between the back button, the action row, the season tabs, the
    // list ends and similar titles.
    val playRequester = remember { FocusRequester() }
    val fileRequester = remember { FocusRequester() }
    val favoriteRequester = remember { FocusRequester() }
    val trailerRequester = remember { FocusRequester() }
    val posterRequester = remember { FocusRequester() }
    val metadataRequester = remember { FocusRequester() }
    val backRequester = remember { FocusRequester() }
    val seasonsRequester = remember { FocusRequester() }
    val firstEpisodeRequester = remember { FocusRequester() }
    val lastEpisodeRequester = remember { FocusRequester() }
    val similarRequester = remember { FocusRequester() }

    // The trailer key and the overlay flag are keyed on `item.id`, so opening another title clears
    // both until enrichment supplies a new key.
    val trailerKey = remember(item.id) { mutableStateOf<String?>(null) }
    var showTrailerOverlay by remember(item.id) { mutableStateOf(false) }
    var showChangePosterDialog by remember { mutableStateOf(false) }
    var showCorrectMetadataDialog by remember { mutableStateOf(false) }
    // `lastFocusedButton` records which control last had focus, and the resume and
    // initial-selection effects check it before forcing focus to Play. Dialog close handlers set
    // `pendingFocusTarget` and increment `focusRestoreTick` to restart the restore effect.
    val lastFocusedButton = remember { mutableStateOf<String?>(null) }
    // Written by `recordKeyTime` with the uptime of each key-down on the buttons it is attached
    // to.
    val lastKeyTime = remember { mutableLongStateOf(0L) }
    val pendingFocusTarget = remember { mutableStateOf<String?>(null) }
    val focusRestoreTick = remember { mutableIntStateOf(0) }

    // Foco inicial en "Reproducir" al abrir un título
    LaunchedEffect(item.id) {
        // Clearing `lastFocusedButton` lets the later effects treat the new title as untouched.
        // Waiting one frame lets the Play button attach its requester before `requestFocus` runs,
        // and `runCatching` absorbs the failure if it still has not.
        lastFocusedButton.value = null
        withFrameNanos { }
        if (!showChangePosterDialog && !showCorrectMetadataDialog) {
            runCatching { playRequester.requestFocus() }
        }
    }
    val lastFocusTrigger = remember { mutableIntStateOf(focusTrigger) }
    // The first composition stores the initial trigger without acting on it. Only a later,
    // different value moves focus to Play.
    LaunchedEffect(focusTrigger) {
        if (focusTrigger != lastFocusTrigger.intValue) {
            lastFocusTrigger.intValue = focusTrigger
            runCatching { playRequester.requestFocus() }
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // On every resume, Play takes focus unless a dialog is open, a restore is pending, or the user
    // has already focused some control. The observer is removed in `onDispose`, so a new owner
    // never leaves a stale observer behind.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && !showChangePosterDialog && !showCorrectMetadataDialog &&
                pendingFocusTarget.value == null && lastFocusedButton.value == null
            ) {
                runCatching { playRequester.requestFocus() }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Makes the automatic season and episode selection run once, so later progress updates do not
    // pull the view away from a season the user picked.
    val initialSelectionDone = remember { mutableStateOf(false) }

    // Selecciona la temporada y el capítulo con progreso más reciente
    LaunchedEffect(episodeCache, watchProgressList) {
        // An empty progress list or episode list skips the run without setting the flag. The
        // selection is therefore tried again once progress rows and episodes load.
        if (initialSelectionDone.value || watchProgressList.isEmpty() || episodeCache.isEmpty()) return@LaunchedEffect
        // Walks the progress entries in the order the DAO returns them and stops at the first one
        // whose `mediaId` matches a cached episode.
        val lastWatched = watchProgressList.firstNotNullOfOrNull { wp ->
            episodeCache.firstOrNull { it.episode.id == wp.mediaId }
        }
        if (lastWatched != null) {
            displaySeason = lastWatched.season
            focusedEpisode.value = lastWatched.episode
        }
        // The flag is set even when no entry matched, so a title with unrelated progress rows is
        // not searched again on each emission.
        initialSelectionDone.value = true
        // The selection may change the season and rebuild the list, so focus goes back to Play
        // unless the user already moved it or a dialog is open.
        if (lastFocusedButton.value == null && !showChangePosterDialog && !showCorrectMetadataDialog) {
            runCatching { playRequester.requestFocus() }
        }
    }

    // Devuelve el foco al botón de origen al cerrar un diálogo
    LaunchedEffect(focusRestoreTick.intValue) {
        // With no pending target the tick change does nothing. While either dialog is still shown
        // the effect also returns early, so focus is not pulled out from under the dialog.
        val target = pendingFocusTarget.value ?: return@LaunchedEffect
        if (showChangePosterDialog || showCorrectMetadataDialog) return@LaunchedEffect
        withFrameNanos { }
        // Only the poster and metadata targets have their own requester. Any other value,
        // including "trailer", lands on Play.
        val requester = when (target) {
            "poster" -> posterRequester
            "metadata" -> metadataRequester
            else -> playRequester
        }
        Log.d(screenTag, "Restaurando foco: $target")
        runCatching { requester.requestFocus() }
        // Recording the target in `lastFocusedButton` stops the resume observer and the
        // initial-selection effect from overriding this restored focus.
        lastFocusedButton.value = target
        pendingFocusTarget.value = null
    }

    // The remote's Back leaves the series as its back button does.
    BackHandler { onDismiss() }

    // ── Poster y datos locales (manual, cacheados) ────────────────
    val localPoster = remember(item.id) {
        // A poster set manually for this item takes precedence over the item's own `posterUrl`.
        // The dialog callbacks replace it later.
        mutableStateOf(ManualPosterManager.getManualPosterForItem(item, context) ?: item.posterUrl)
    }
    // These local copies start from the item and are overwritten by TMDB enrichment or by the
    // metadata correction dialog. The UI therefore updates without waiting for the caller to pass
    // a new `item`.
    val localBackdrop = remember(item.id) {
        mutableStateOf(TmdbRepository.formatBackdropUrl(item.backdropUrl))
    }
    val localLogo = remember(item.id) { mutableStateOf(item.logoUrl) }
    val localRating = remember(item.id) { mutableStateOf(item.rating) }
    val localGenres = remember(item.id) { mutableStateOf(item.genres) }
    val localCast = remember(item.id) { mutableStateOf(item.cast) }
    val localDirector = remember(item.id) { mutableStateOf(item.director ?: "") }
    // Zero means no TMDB series is known yet. Raw mode and the season-episode fetch both treat any
    // value of 0 or below as "no match".
    val tmdbSeriesId = remember(item.id) { mutableIntStateOf(0) }
    val similarTitles = remember(item.id) { mutableStateOf<List<MediaItem>>(emptyList()) }

    // The repository is built from the application context's database, so it does not hold a
    // reference to the screen's context.
    val tmdbRepository = remember(context) {
        val appDatabase = WatchProgressDatabase.getDatabase(context.applicationContext)
        TmdbRepository(tmdbCacheDao = appDatabase.tmdbCacheDao(), tmdbEpisodeDao = appDatabase.tmdbEpisodeDao())
    }

    // Modo crudo: canal personal sin corrección manual ni ficha TMDB
    val isRawMode = remember(item, tmdbSeriesId.intValue) {
        // Raw mode is considered only for items that are neither user-corrected nor matched to a
        // TMDB series. Any of those conditions short-circuits to false.
        if (!item.isUserCorrected && tmdbSeriesId.intValue <= 0) {
            val prefs = context.getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE)
            val allowEnrich = prefs.getBoolean("pref_enrich_personal_channels", false)
            val isRaw = prefs.getBoolean("pref_raw_personal_channels", !allowEnrich)
            // With neither preference ever set, `allowEnrich` is false and `isRaw` defaults to
            // true, so every non-official channel is raw. Setting only the enrich flag to true
            // makes `isRaw` default to false, and the item is enriched.
            !FirebaseTelemetryManager.isOfficialChannel(item.chatId) && (!allowEnrich || isRaw)
        } else {
            false
        }
    }
    // The map is keyed on the season and the series id, so it empties as soon as either changes.
    // Rows then show no stale data from the previous season while the effect below fetches the new
    // one.
    val tmdbEpisodes = remember(item.id, displaySeason, tmdbSeriesId.intValue) {
        mutableStateOf<Map<Int, TmdbEpisodeEntity>>(emptyMap())
    }

    // ── Capítulos TMDB de la temporada mostrada ──
    LaunchedEffect(tmdbSeriesId.intValue, displaySeason, isRawMode) {
        // Raw items, sagas and unmatched series never request per-episode TMDB data, so the map
        // stays empty and each row falls back to its channel data.
        if (isRawMode || isSaga || tmdbSeriesId.intValue <= 0) return@LaunchedEffect
        // Entries are indexed by TMDB episode number. If two entries share a number, `associateBy`
        // keeps the last one.
        tmdbEpisodes.value = withContext(Dispatchers.IO) { tmdbRepository.getSeasonEpisodes(tmdbSeriesId.intValue, displaySeason) }
            .associateBy { it.episodeNumber }
    }

    // ── Enriquecimiento TMDB de la ficha ──
    LaunchedEffect(item.id, isRawMode) {
        // Raw items keep only what the channel supplied. No TMDB lookup runs, so the trailer
        // button never appears for them.
        if (isRawMode) return@LaunchedEffect
        // A null result from the repository leaves every local field as it was.
        val enriched = tmdbRepository.enrichSeries(item, isSaga) ?: return@LaunchedEffect
        // Setting the series id here recomputes `isRawMode` and triggers the season-episode fetch
        // above.
        // The id is the one TMDB resolves for the item (a saga resolves to its first film); it also
        // finds the trailer.
        val resolvedTmdbId = tmdbRepository.resolveTmdbIdForItem(item, context) ?: 0
        tmdbSeriesId.intValue = resolvedTmdbId
        localBackdrop.value = TmdbRepository.formatBackdropUrl(enriched.backdropUrl)
        localLogo.value = enriched.logoUrl
        localRating.value = enriched.rating
        localGenres.value = enriched.genres
        localDirector.value = enriched.director ?: ""
        localCast.value = enriched.cast
        trailerKey.value = withContext(Dispatchers.IO) { tmdbRepository.getYoutubeTrailerKey(resolvedTmdbId, !isSaga) }
        // Similar titles are library items sharing at least one enriched genre with this one,
        // excluding the item itself. If there is no overlap, the row and its focus target do not
        // appear.
        similarTitles.value = libraryItems.filter { other ->
            other.id != item.id && other.genres.any { it in enriched.genres }
        }
        // The enriched item is also pushed to the caller so the library copy can pick up the TMDB
        // data.
        onItemUpdated(enriched)
    }

    // The preview handler sees the Menu key before any child does, so Menu opens the metadata
    // dialog from anywhere on the screen. When focus first enters the screen it goes to Play.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(TeveBackground)
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Menu && !showCorrectMetadataDialog) {
                    showCorrectMetadataDialog = true
                    true
                } else {
                    false
                }
            }
            .focusProperties { enter = { playRequester } }
    ) {
        // ── Backdrop ───────────────────
        val posterState = rememberPosterState(item, PosterPriority.P0_FOCUSED)
        // Fallback order for the backdrop: the enriched local backdrop, then the item's own
        // backdrop, then the poster state's backdrop, then the local poster, then the remote
        // poster. The first non-empty value wins.
        val rawBackdrop = localBackdrop.value
            .ifEmpty { item.backdropUrl }
            .ifEmpty { posterState.value.backdropUrl }
            .ifEmpty { localPoster.value }
            .ifEmpty { posterState.value.remotePosterUrl }
        // The chosen URL passes through `formatBackdropUrl` again, since the poster fallbacks have
        // not been formatted yet.
        val effectiveBackdrop = TmdbRepository.formatBackdropUrl(rawBackdrop)
        val heroHeight = 520.dp
        // With no usable image at all, the hero area and both gradients are skipped and only the
        // plain background shows.
        if (effectiveBackdrop.isNotEmpty()) {
            AsyncImage(
                model = ImageRequest.Builder(context).data(effectiveBackdrop).crossfade(400)
                    .listener(onError = { _, _ ->
                        Log.w("SeriesDetail", "Backdrop no cargado para ${item.title}: $effectiveBackdrop")
                    })
                    .build(),
                contentDescription = null, modifier = Modifier.fillMaxWidth().height(heroHeight),
                contentScale = ContentScale.Crop
            )
            // The vertical gradient fades the lower part of the image into the background. The
            // horizontal one darkens the left side under the text, and that darkening ends at x =
            // 1200 px.
            Box(modifier = Modifier.fillMaxWidth().height(heroHeight)
                .background(Brush.verticalGradient(
                    0f to Color.Transparent, 0.5f to Color.Transparent,
                    0.8f to TeveBackground.copy(alpha = 0.85f), 1f to TeveBackground)))
            Box(modifier = Modifier.fillMaxWidth().height(heroHeight)
                .background(Brush.horizontalGradient(
                    listOf(Color.Black.copy(alpha=0.9f), Color.Black.copy(alpha=0.7f), Color.Black.copy(alpha=0.2f), Color.Transparent),
                    startX = 0f, endX = 1200f)))
        }

        val lazyListState = rememberLazyListState()

        // The whole screen is one LazyColumn. The header is a single item, followed by one item
        // per track and an optional similar-titles item, so everything scrolls together.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = lazyListState,
            contentPadding = PaddingValues(horizontal = 48.dp, vertical = 28.dp)
        ) {
            item {
                // Attached as a preview handler, this only records the time of each key-down. It
                // returns false, so the event still reaches the button.
                val recordKeyTime: (KeyEvent) -> Boolean = { event ->
                    if (event.type == KeyEventType.KeyDown) lastKeyTime.longValue = SystemClock.uptimeMillis()
                    false
                }
                Column(modifier = Modifier.fillMaxWidth()) {
                    // The back button calls `onDismiss`, and pressing down from it always lands on
                    // Play.
                    Button(
                        onClick = { onDismiss() },
                        modifier = Modifier
                            .height(36.dp)
                            .focusRequester(backRequester)
                            .focusProperties { down = playRequester }
                            .onFocusChanged { if (it.isFocused) lastFocusedButton.value = "back" }
                            .onPreviewKeyEvent(recordKeyTime),
                        shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
                        colors = ButtonDefaults.colors(
                            containerColor = TeveSurface,
                            contentColor = TeveTextPrimary,
                            focusedContainerColor = TevePurplePrimary,
                            focusedContentColor = Color.White
                        )
                    ) {
                        Text(text = "Volver")
                    }
                    Spacer(modifier = Modifier.height(18.dp))
                    // The channel name is shown uppercased, and an empty name falls back to
                    // "SERIE".
                    Text(
                        text = item.channelName.uppercase(Locale.ROOT).ifEmpty { "SERIE" },
                        color = TeveCyanAccent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.sp
                    )
                    Spacer(modifier = Modifier.height(6.dp))

                    // Logo del título; si falla la carga se muestra el texto
                    val logoFailed = remember(localLogo.value) { mutableStateOf(false) }
                    val logoUrl = localLogo.value
                    // `logoFailed` is keyed on the logo URL, so a new URL gets a fresh attempt.
                    // Once a load fails, the text title replaces the image.
                    if (!logoUrl.isNullOrBlank() && !logoFailed.value) {
                        // Requesting ARGB_8888 and forbidding RGB_565 keeps the alpha channel,
                        // since RGB_565 has none and the logo is drawn over the backdrop.
                        AsyncImage(
                            model = ImageRequest.Builder(context)
                                .data(logoUrl)
                                .bitmapConfig(Bitmap.Config.ARGB_8888)
                                .allowRgb565(false)
                                .crossfade(300)
                                .listener(onError = { _, _ -> logoFailed.value = true })
                                .build(),
                            contentDescription = item.title,
                            modifier = Modifier.height(105.dp).fillMaxWidth(0.85f),
                            alignment = Alignment.CenterStart,
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        // The plain-text title, capped at two lines, is shown when there is no
                        // logo URL or the logo failed to load.
                        Text(
                            text = item.title,
                            modifier = Modifier.widthIn(max = 750.dp),
                            color = Color.White,
                            fontSize = 36.sp,
                            fontWeight = FontWeight.Black,
                            lineHeight = 42.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (item.releaseYear.isNotEmpty()) {
                            Text(
                                text = item.releaseYear,
                                color = TeveTextSecondary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        // The rating pill appears only for a positive rating, so a zero from an
                        // unmatched item hides it.
                        if (localRating.value > 0.0) {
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
                                        modifier = Modifier.size(13.dp),
                                        tint = Color(0xFFFFD700)
                                    )
                                    // Formatted with the US locale so the decimal point is always
                                    // a dot: 7.84 shows as "7.8 TMDb".
                                    Text(
                                        text = String.format(Locale.US, "%.1f TMDb", localRating.value),
                                        color = Color.White,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                        // Sagas count the deduplicated tracks, while series count every episode
                        // across all seasons. With nothing loaded yet, the text shows the expected
                        // count when it is positive, or a generic loading message otherwise.
                        val countText = if (isSaga) {
                            val size = playbackTracks.size
                            if (size > 0) "$size Películas"
                            else if (expectedEpisodeCount <= 0) "Cargando películas..."
                            else "Cargando ($expectedEpisodeCount películas)..."
                        } else if (episodes.isNotEmpty()) {
                            "${episodes.size} Capítulos"
                        } else if (expectedEpisodeCount <= 0) {
                            "Cargando capítulos..."
                        } else {
                            "Cargando ($expectedEpisodeCount capítulos)..."
                        }
                        Text(
                            text = countText,
                            color = TeveCyanAccent,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The season total appears only for series with more than one season.
                        if (!isSaga && allSeasons.size > 1) {
                            Text(
                                text = "•  ${allSeasons.size} Temporadas",
                                color = TeveTextSecondary,
                                fontSize = 14.sp
                            )
                        }
                    }
                    // Badges are extracted once per item and the row is omitted when none are
                    // found.
                    val badges = remember(item) { extractBadges(item) }
                    if (badges.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(10.dp))
                        TechBadgesRow(badges)
                    }
                    if (localGenres.value.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(10.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "GÉNEROS",
                                color = Color.White.copy(alpha = 0.5f),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.2.sp
                            )
                            // At most four genres are shown as chips.
                            localGenres.value.take(4).forEach { genre ->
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
                    if (localDirector.value.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The same field is labelled as director for sagas and as creator for
                            // series.
                            Text(
                                text = if (isSaga) "DIRECCIÓN: " else "CREADOR: ",
                                color = Color.White.copy(alpha = 0.5f),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.2.sp
                            )
                            Text(
                                text = localDirector.value,
                                color = Color.White.copy(alpha = 0.9f),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                    if (localCast.value.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(6.dp))
                        Row(
                            modifier = Modifier.widthIn(max = 750.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                text = "REPARTO: ",
                                color = Color.White.copy(alpha = 0.5f),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.2.sp
                            )
                            // At most five cast names are shown, joined by commas and cut after
                            // two lines.
                            Text(
                                text = localCast.value.take(5).joinToString(", "),
                                color = Color.White.copy(alpha = 0.85f),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Normal,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    // A saga prefers the overview from the poster state. It then uses the item's
                    // own overview, unless that starts with the generated "Saga cinematográfica: "
                    // prefix, in which case a fixed sentence replaces it.
                    val overview = if (isSaga) {
                        posterState.value.overview.ifEmpty {
                            item.overview.takeUnless { it.startsWith("Saga cinematográfica: ") }
                                ?: "Saga cinematográfica completa disponible en TeVeFLIPE."
                        }
                    } else {
                        item.overview.ifEmpty { "Serie disponible en Telegram." }
                    }
                    Text(
                        text = overview,
                        modifier = Modifier.widthIn(max = 750.dp),
                        color = TeveTextSecondary,
                        fontSize = 15.sp,
                        lineHeight = 22.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 4
                    )
                    Spacer(modifier = Modifier.height(20.dp))

                    // Destino del foco al bajar desde la fila de botones
                    val downTarget = if (!isSaga && allSeasons.size > 1) {
                        // A season row wins when there are several seasons. Otherwise the first
                        // track is used once loading is done, then the similar-titles row.
                        seasonsRequester
                    } else if (!isResumeLoading && playbackTracks.isNotEmpty()) {
                        firstEpisodeRequester
                    } else if (similarTitles.value.isNotEmpty()) {
                        similarRequester
                    } else {
                        // With none of those present, Cancel makes a down press from the action
                        // row do nothing instead of letting focus search elsewhere.
                        FocusRequester.Cancel
                    }
                    val hasFileButton = onFileClick != null
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Play and Files act on the focused episode, or on the first episode of
                        // the full list when nothing has been focused. That default is not limited
                        // to the displayed season.
                        val targetEpisode = focusedEpisode.value ?: episodes.firstOrNull()
                        val targetProgress = targetEpisode?.let { ep ->
                            watchProgressList.firstOrNull { it.mediaId == ep.id }
                        }
                        // Resume requires an unfinished progress row beyond the first second. A
                        // row at 900 ms, or one marked completed, shows "Reproducir" instead.
                        val canResume = targetProgress != null && !targetProgress.isCompleted &&
                            targetProgress.lastPositionMs > 1000L

                        Button(
                            onClick = { targetEpisode?.let(onEpisodeClick) },
                            modifier = Modifier
                                .height(44.dp)
                                .focusRequester(playRequester)
                                .focusProperties {
                                    // Right moves to the next button that actually exists: Files,
                                    // then Tráiler, then Favoritos. This skips the buttons that
                                    // are conditionally absent.
                                    right = if (hasFileButton) fileRequester
                                        else if (trailerKey.value != null) trailerRequester
                                        else favoriteRequester
                                    up = backRequester
                                    down = downTarget
                                }
                                .onFocusChanged { if (it.isFocused) lastFocusedButton.value = "play" }
                                .onPreviewKeyEvent(recordKeyTime)
                                .onKeyEvent { event ->
                                    if (event.type == KeyEventType.KeyDown && event.key == Key.MediaPlayPause && targetEpisode != null) {
                                        // The Play/Pause remote key starts the target episode
                                        // directly, the same as pressing the button.
                                        onEpisodeClick(targetEpisode)
                                        true
                                    } else {
                                        false
                                    }
                                },
                            shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
                            colors = ButtonDefaults.colors(
                                containerColor = TevePurplePrimary,
                                contentColor = Color.White,
                                focusedContainerColor = Color(0xFF00E5FF),
                                focusedContentColor = Color(0xFF0A0B10)
                            )
                        ) {
                            Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null)
                            Text(
                                text = when {
                                    // The loading label takes priority over the resume label, even
                                    // when resumable progress exists.
                                    isResumeLoading -> "Cargando..."
                                    canResume -> "Continuar"
                                    else -> "Reproducir"
                                }
                            )
                        }
                        // The Files button exists only when a file handler is supplied, and it
                        // opens the same target episode through that handler.
                        if (onFileClick != null) {
                            Button(
                                onClick = { targetEpisode?.let(onFileClick) },
                                modifier = Modifier
                                    .height(44.dp)
                                    .focusRequester(fileRequester)
                                    .focusProperties {
                                        left = playRequester
                                        // Its right neighbour mirrors Play's chain, minus itself.
                                        right = if (trailerKey.value != null) trailerRequester else favoriteRequester
                                        up = backRequester
                                        down = downTarget
                                    }
                                    .onFocusChanged { if (it.isFocused) lastFocusedButton.value = "file" }
                                    .onPreviewKeyEvent(recordKeyTime)
                                    .onKeyEvent { event ->
                                        if (event.type == KeyEventType.KeyDown && event.key == Key.MediaPlayPause && targetEpisode != null) {
                                            onFileClick(targetEpisode)
                                            true
                                        } else {
                                            false
                                        }
                                    },
                                shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
                                colors = ButtonDefaults.colors(
                                    containerColor = TeveSurfaceVariant,
                                    contentColor = Color.White,
                                    focusedContainerColor = TeveCyanAccent,
                                    focusedContentColor = Color.Black
                                )
                            ) {
                                Text(text = "Archivos")
                            }
                        }
                        // The trailer button appears only after enrichment has supplied a key.
                        // Both click and Enter open the embedded overlay.
                        if (trailerKey.value != null) {
                            Button(
                                onClick = { if (trailerKey.value != null) showTrailerOverlay = true },
                                modifier = Modifier
                                    .height(44.dp)
                                    .focusRequester(trailerRequester)
                                    .focusProperties {
                                        // Left goes back to Files when present, otherwise to Play.
                                        left = if (hasFileButton) fileRequester else playRequester
                                        right = favoriteRequester
                                        up = backRequester
                                        down = downTarget
                                    }
                                    .onFocusChanged { if (it.isFocused) lastFocusedButton.value = "trailer" }
                                    .onKeyEvent { event ->
                                        if (event.type == KeyEventType.KeyDown && event.key == Key.Enter && trailerKey.value != null) {
                                            showTrailerOverlay = true
                                            true
                                        } else {
                                            false
                                        }
                                    },
                                shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
                                colors = ButtonDefaults.colors(
                                    containerColor = TeveSurfaceVariant,
                                    contentColor = Color.White,
                                    focusedContainerColor = TeveCyanAccent,
                                    focusedContentColor = Color.Black
                                )
                            ) {
                                Text(text = "Tráiler")
                            }
                        }
                        // The click toggles favorite state in the favorites table. The explicit
                        // `Unit` gives the lambda the `() -> Unit` type `onClick` expects instead
                        // of returning the launched Job.
                        val toggleFavorite = {
                            scope.launch {
                                // `isFavorite` is read when the click happens, so the action
                                // removes an item that is already a favorite and adds it
                                // otherwise. The flow then updates the label and colours.
                                if (isFavorite) favoriteDao.deleteFavorite(item.id) else favoriteDao.insertFavorite(FavoriteMovieEntity.fromMediaItem(item))
                            }
                            Unit
                        }
                        Button(
                            onClick = toggleFavorite,
                            modifier = Modifier
                                .height(44.dp)
                                .focusRequester(favoriteRequester)
                                .focusProperties {
                                    // Left walks back through whichever of Tráiler, Files and Play
                                    // exist, in that order.
                                    left = if (trailerKey.value != null) trailerRequester
                                        else if (hasFileButton) fileRequester
                                        else playRequester
                                    right = posterRequester
                                    up = backRequester
                                    down = downTarget
                                }
                                .onFocusChanged { if (it.isFocused) lastFocusedButton.value = "favorite" }
                                .onPreviewKeyEvent(recordKeyTime)
                                .onKeyEvent { event ->
                                    if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                                        // A key-down of Enter is consumed here and runs the same
                                        // toggle as a click.
                                        toggleFavorite()
                                        true
                                    } else {
                                        false
                                    }
                                },
                            shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
                            colors = ButtonDefaults.colors(
                                containerColor = if (isFavorite) Color(0xFFEAB308).copy(alpha = 0.25f) else TeveSurfaceVariant,
                                contentColor = if (isFavorite) Color(0xFFFDE047) else Color.White,
                                focusedContainerColor = Color(0xFFFACC15),
                                focusedContentColor = Color.Black
                            )
                        ) {
                            Text(text = if (isFavorite) "En favoritos" else "Favoritos")
                        }
                        // Opens the poster dialog. Its close handler queues "poster" as the focus
                        // restore target.
                        Button(
                            onClick = { showChangePosterDialog = true },
                            modifier = Modifier
                                .height(44.dp)
                                .focusRequester(posterRequester)
                                .focusProperties {
                                    left = favoriteRequester
                                    right = metadataRequester
                                    up = backRequester
                                    down = downTarget
                                }
                                .onFocusChanged { if (it.isFocused) lastFocusedButton.value = "poster" }
                                .onPreviewKeyEvent(recordKeyTime)
                                .onKeyEvent { event ->
                                    if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                                        // Enter opens the dialog directly and is consumed.
                                        showChangePosterDialog = true
                                        true
                                    } else {
                                        false
                                    }
                                },
                            shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
                            colors = ButtonDefaults.colors(
                                containerColor = TeveSurfaceVariant,
                                contentColor = Color.White,
                                focusedContainerColor = TeveCyanAccent,
                                focusedContentColor = Color.Black
                            )
                        ) {
                            Text(text = "Cambiar póster")
                        }
                        // The last button in the row has no right neighbour set.
                        Button(
                            onClick = { showCorrectMetadataDialog = true },
                            modifier = Modifier
                                .height(44.dp)
                                .focusRequester(metadataRequester)
                                .focusProperties {
                                    // Left returns to the poster button; up and down follow the
                                    // same targets as the rest of the row.
                                    left = posterRequester
                                    up = backRequester
                                    down = downTarget
                                }
                                .onFocusChanged { if (it.isFocused) lastFocusedButton.value = "metadata" }
                                .onPreviewKeyEvent(recordKeyTime)
                                .onKeyEvent { event ->
                                    if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                                        showCorrectMetadataDialog = true
                                        true
                                    } else {
                                        false
                                    }
                                },
                            shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
                            colors = ButtonDefaults.colors(
                                containerColor = TeveSurfaceVariant,
                                contentColor = Color.White,
                                focusedContainerColor = TeveCyanAccent,
                                focusedContentColor = Color.Black
                            )
                        ) {
                            Text(text = "Corregir datos")
                        }
                    }
                    Spacer(modifier = Modifier.height(28.dp))
                    // Season tabs are built only for series with more than one season. For sagas
                    // and single-season series, the list follows the action row directly.
                    if (!isSaga && allSeasons.size > 1) {
                        Text(
                            text = "Temporadas",
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        LazyRow(
                            contentPadding = PaddingValues(start = 4.dp, top = 6.dp, end = 12.dp, bottom = 18.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Only the selected season's tab carries `seasonsRequester`. Pressing
                            // down from the action row therefore lands on the season currently
                            // shown.
                            items(allSeasons) { season ->
                                val isSelected = season == displaySeason
                                // Each tab counts its episodes from the cache, so the numbers
                                // reflect all episodes regardless of which season is displayed.
                                val episodeCount = episodeCache.count { it.season == season }
                                // Switching season clears `focusedEpisode`, so Play falls back to
                                // the first episode of the whole list until a row in the new
                                // season is focused.
                                Button(
                                    onClick = {
                                        displaySeason = season
                                        focusedEpisode.value = null
                                    },
                                    modifier = Modifier
                                        .then(if (isSelected) Modifier.focusRequester(seasonsRequester) else Modifier)
                                        .focusProperties {
                                            up = playRequester
                                            // Down goes to the first track when loaded, then to
                                            // similar titles. Otherwise default focus search
                                            // applies.
                                            down = if (!isResumeLoading && playbackTracks.isNotEmpty()) firstEpisodeRequester
                                                else if (similarTitles.value.isNotEmpty()) similarRequester
                                                else FocusRequester.Default
                                        }
                                        .onFocusChanged { if (it.isFocused) lastFocusedButton.value = "season" }
                                        .onPreviewKeyEvent(recordKeyTime),
                                    colors = ButtonDefaults.colors(
                                        containerColor = if (isSelected) TevePurplePrimary else TeveSurfaceVariant,
                                        contentColor = Color.White,
                                        focusedContainerColor = TeveCyanAccent,
                                        focusedContentColor = Color.Black
                                    )
                                ) {
                                    // For example, season 2 with 8 cached episodes reads
                                    // "Temporada 2 (8)".
                                    Text(text = "Temporada $season ($episodeCount)")
                                }
                            }
                        }
                    }
                    // Sagas and single-season series show the count of all episodes. Multi-season
                    // series show the size of the filtered track list for the displayed season.
                    val listTitle = if (isSaga) {
                        "Películas de la Saga (${episodes.size})"
                    } else if (allSeasons.size > 1) {
                        "Capítulos - Temporada $displaySeason (${playbackTracks.size})"
                    } else {
                        "Lista de Capítulos (${episodes.size})"
                    }
                    Text(
                        text = listTitle,
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                }
            }

            // Rows are keyed by episode id, so changing season or deduplication does not recycle
            // one episode's row state for another.
            itemsIndexed(playbackTracks, key = { _, ep -> ep.id }) { index, ep ->
                val progress = watchProgressList.firstOrNull { it.mediaId == ep.id }
                val isWatched = progress?.isCompleted == true
                // The fraction is the position over the duration, clamped to 0..1. For example,
                // 1,200,000 ms of 2,400,000 ms gives 0.5 and shows 50%. Completed episodes, a
                // missing row and a zero duration all give 0, which hides the percentage.
                val fraction = if (progress != null && !isWatched && progress.totalDurationMs > 0) {
                    (progress.lastPositionMs.toFloat() / progress.totalDurationMs).coerceIn(0f, 1f)
                } else {
                    0f
                }
                // The TMDB entry is looked up by the episode's own `episodeNumber`, not the parsed
                // number in the cache. The first and last rows carry the list-end requesters used
                // by the season tabs and action row.
                EpisodeRowItem(
                    item = ep,
                    tmdb = tmdbEpisodes.value[ep.episodeNumber],
                    isSelected = focusedEpisode.value?.id == ep.id,
                    isWatched = isWatched,
                    progressPercent = if (fraction > 0f) (fraction * 100).toInt() else null,
                    progressFraction = fraction,
                    isSaga = isSaga,
                    modifier = Modifier
                        .then(if (index == 0) Modifier.focusRequester(firstEpisodeRequester) else Modifier)
                        .then(if (index == playbackTracks.lastIndex) Modifier.focusRequester(lastEpisodeRequester) else Modifier),
                    onFocused = { focusedEpisode.value = ep },
                    onFile = { onFileClick?.invoke(ep) },
                    onEnter = { onEpisodeClick(ep) },
                    onLongPress = {}
                )
            }

            // Similar titles follow the episodes as one extra item carrying `similarRequester`.
            if (similarTitles.value.isNotEmpty()) {
                item {
                    SimilarTitlesRow(similarTitles.value, onSimilarItemClick, Modifier.focusRequester(similarRequester))
                }
            }
        }

        // Dialogs are drawn after the list inside the same Box, so they appear on top of it.
        if (showChangePosterDialog) {
            ChangePosterDialog(
                item,
                localPoster.value,
                !isSaga,
                isSaga,
                { url: String ->
                    Log.i("TVAPP_DETAIL_FOCUS", "DIALOG_EVENT screen=$screenTag dialog=POSTER state=APPLIED")
                    localPoster.value = url
                    // The chosen URL updates the local poster immediately and is then reported to
                    // the caller.
                    onPosterChanged(url)
                    Toast.makeText(context, "🖼️ Carátula actualizada", Toast.LENGTH_SHORT).show()
                },
                {
                    // Closing hides the dialog, queues the poster button as the focus target and
                    // bumps the tick that restarts the restore effect.
                    showChangePosterDialog = false
                    pendingFocusTarget.value = "poster"
                    focusRestoreTick.intValue++
                }
            )
        }

        // The metadata dialog can also be opened with the Menu key from anywhere on the screen.
        if (showCorrectMetadataDialog) {
            CorrectMetadataDialog(
                item,
                { details: TmdbProductionDetails ->
                    // The chosen production is stored as the item's correction; the corrected item
                    // then replaces what is shown.
                    scope.launch {
                    val updatedItem = tmdbRepository.applyCorrection(item, details) ?: return@launch
                    localPoster.value = updatedItem.posterUrl
                    localLogo.value = updatedItem.logoUrl
                    localRating.value = updatedItem.rating
                    localGenres.value = updatedItem.genres
                    localDirector.value = updatedItem.director ?: ""
                    localCast.value = updatedItem.cast
                    // Corrections replace the poster, logo, rating, genres, director and cast
                    // locally. The backdrop, trailer and similar titles keep their enriched
                    // values.
                    onItemUpdated(updatedItem)
                    }
                },
                {
                    // Focus returns to the metadata button through the same pending-target and
                    // tick mechanism.
                    showCorrectMetadataDialog = false
                    pendingFocusTarget.value = "metadata"
                    focusRestoreTick.intValue++
                }
            )
        }

        // ── Overlay de tráiler embebido ──
        val currentTrailerKey = trailerKey.value
        // The key is copied to a local value so that the non-null check also covers the argument
        // passed to the overlay.
        if (showTrailerOverlay && currentTrailerKey != null) {
            EmbeddedTrailerOverlay(
                currentTrailerKey,
                item.title,
                {
                    showTrailerOverlay = false
                    // "trailer" has no case in the restore effect, so closing the overlay sends
                    // focus to Play.
                    pendingFocusTarget.value = "trailer"
                    focusRestoreTick.intValue++
                }
            )
        }
    }
}

/**
 * Draws one focusable track row. A saga shows a film poster, while a series shows a TMDB still or
 * a number badge. Alongside are the title, a metadata line, an optional synopsis and a progress
 * bar. Focus reports back through `onFocused`, Enter or a click plays, and a Right press calls
 * `onFile`.
 */
@Composable
fun EpisodeRowItem(
    item: EpisodeItem,
    tmdb: TmdbEpisodeEntity?,
    isSelected: Boolean,
    isWatched: Boolean,
    progressPercent: Int?,
    progressFraction: Float,
    isSaga: Boolean,
    modifier: Modifier,
    onFocused: () -> Unit,
    onFile: () -> Unit,
    onEnter: () -> Unit,
    onLongPress: () -> Unit
) {
    val context = LocalContext.current

    // Canales personales en modo crudo: sin datos TMDB se muestra el nombre original
    val isRawStream = remember {
        // This reads the same two preferences as the screen's raw-mode check, but it is computed
        // once per row and does not consider corrections or a TMDB match.
        val prefs = context.getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE)
        val enrichFlag = prefs.getBoolean("pref_enrich_personal_channels", false)
        val rawFlag = prefs.getBoolean("pref_raw_personal_channels", !enrichFlag)
        // With neither preference set, `enrichFlag` is false, so the row counts as raw.
        !enrichFlag || rawFlag
    }
    val isOfficial = FirebaseTelemetryManager.isOfficialChannel(item.chatId)
    // TMDB presentation is dropped only when there is no TMDB entry, raw display applies and the
    // channel is not official. A row that does have an entry always uses it.
    val shouldSkipTmdb = tmdb == null && isRawStream && !isOfficial

    var isFocused by remember { mutableStateOf(false) }
    val backgroundColor = if (isFocused) TeveSurfaceVariant else TeveSurface

    // A focused row grows by 2% over 150 ms, which makes the focused row visible from across the
    // room.
    val scale by animateFloatAsState(targetValue = if (isFocused) 1.02f else 1.0f, animationSpec = tween(150), label = "epScale")
    // Focus outranks selection: a focused row uses the focus border, a selected but unfocused row
    // uses purple, and any other row uses no visible border.
    val borderColor by animateColorAsState(
        targetValue = if (isFocused) {
            TeveFocusBorder
        } else if (isSelected) {
            TevePurplePrimary
        } else {
            Color.Transparent
        },
        label = "epBorder"
    )

    // The file name is parsed once per episode id, falling back to the title when the file name is
    // empty.
    val parsed = remember(item.id) {
        TitleParser.parse(item.fileName.ifEmpty { item.title })
    }

    // Prefers the parser's clean title, then `cleanMovieTitle` of the raw text. It then strips a
    // leading "N." prefix and falls back to the raw text if nothing is left, so "3. Title" becomes
    // "Title".
    fun cleanEpisodeTitle(raw: String): String {
        val clean = parsed.cleanTitle.ifEmpty { TitleParser.cleanMovieTitle(raw) }
        return clean.replace(Regex("^\\d+\\.\\s*"), "").trim().ifEmpty { raw }
    }

    val movieDisplayName = remember(parsed, item.title) { cleanEpisodeTitle(item.title) }

    // Only sagas build this `MediaItem`. It has empty image URLs and carries the cleaned film
    // name, caption, parsed year and file identifiers, so the shared poster lookup can find a
    // poster for the single film.
    val movieItem = remember(item.id, movieDisplayName) {
        if (isSaga) {
            MediaItem(
                id = item.id,
                title = movieDisplayName,
                overview = item.caption,
                posterUrl = "",
                backdropUrl = "",
                releaseYear = parsed.year ?: "",
                isSeries = false,
                chatId = item.chatId,
                messageId = item.messageId,
                fileId = item.fileId,
                fileSize = item.fileSize
            )
        } else null
    }

    val moviePosterState = if (movieItem != null) {
        // Rows request posters with the adjacent-item priority, a lower tier than the focused hero
        // lookup that uses P0.
        rememberPosterState(movieItem, PosterPriority.P1_ADJACENT)
    } else null

    // With no poster state or no image, the empty string makes the thumbnail fall back to the
    // default poster.
    val moviePoster = moviePosterState?.value?.getDisplayImage(false) ?: ""

    Box(
        modifier = modifier
            .fillMaxWidth()
            .scale(scale)
            .clip(RoundedCornerShape(10.dp))
            .background(backgroundColor)
            .border(
                width = 2.dp,
                color = borderColor,
                shape = RoundedCornerShape(10.dp)
            )
            .onFocusChanged {
                // Local focus drives the scale, border and icon colours, and the parent is told so
                // that Play and Files target this episode.
                isFocused = it.isFocused
                if (it.isFocused) onFocused()
            }
            .onPreviewKeyEvent { event ->
                // Derecha abre el selector de archivos
                if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight) {
                    // A Right press is always consumed, even when `onFile` does nothing, so focus
                    // never moves sideways out of a row.
                    onFile.invoke()
                    return@onPreviewKeyEvent true
                }
                false
            }
            .tvSoundFeedback()
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown) {
                    // Both Enter and the D-pad centre play the episode and are consumed here.
                    // `clickable` covers touch and pointer clicks.
                    if (event.key == Key.Enter || event.key == Key.DirectionCenter) {
                        onEnter.invoke()
                        return@onKeyEvent true
                    }
                }
                false
            }
            .clickable { onEnter.invoke() }
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(if (isSaga) 12.dp else 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // 1. Miniatura / indicador
                    if (isSaga) {
                        // Mini poster vertical de película
                        Box(
                            modifier = Modifier
                                .size(width = 54.dp, height = 80.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(TeveSurfaceVariant)
                                .border(1.dp, if (isFocused) TeveFocusBorder.copy(alpha = 0.5f) else Color.White.copy(alpha = 0.08f), RoundedCornerShape(6.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            // The film poster is shown when found, otherwise the default cinematic
                            // poster with the cleaned name and parsed year.
                            if (moviePoster.isNotEmpty()) {
                                AsyncImage(
                                    model = ImageRequest.Builder(context)
                                        .data(moviePoster)
                                        .crossfade(150)
                                        .build(),
                                    contentDescription = movieDisplayName,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            } else {
                                DefaultCinematicPoster(movieDisplayName, parsed.year)
                            }

                            // Número (o visto) en la esquina superior del poster
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopStart)
                                    .padding(3.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(if (isWatched) Color(0xFF2E7D32) else Color.Black.copy(alpha = 0.82f))
                                    .padding(horizontal = 4.dp, vertical = 1.dp)
                            ) {
                                // The corner badge shows a check for a watched film and the
                                // episode number otherwise.
                                if (isWatched) {
                                    Icon(
                                        imageVector = Icons.Default.Check,
                                        contentDescription = "Visto",
                                        modifier = Modifier.size(12.dp),
                                        tint = Color.White
                                    )
                                } else {
                                    Text(
                                        text = item.episodeNumber.toString(),
                                        color = Color.White,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    } else {
                        // Vista clásica para series
                        // Si tiene still_path, mostramos miniatura de 96×54dp; si no, badge cuadrado con número
                        val stillPath = tmdb?.stillPath
                        // A TMDB still thumbnail is shown only when the row is not skipping TMDB
                        // data and the entry has a non-empty still path.
                        if (!shouldSkipTmdb && !stillPath.isNullOrEmpty()) {
                            Box(
                                modifier = Modifier
                                    .size(width = 96.dp, height = 54.dp)
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(TeveSurfaceVariant)
                                    .border(1.dp, if (isFocused) TeveFocusBorder.copy(alpha = 0.5f) else Color.White.copy(alpha = 0.08f), RoundedCornerShape(6.dp)),
                                contentAlignment = Alignment.Center
                            ) {
                                AsyncImage(
                                    model = ImageRequest.Builder(context)
                                        .data(stillPath)
                                        .crossfade(150)
                                        .build(),
                                    contentDescription = tmdb?.title,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopStart)
                                        .padding(3.dp)
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(if (isWatched) Color(0xFF2E7D32) else Color.Black.copy(alpha = 0.82f))
                                        .padding(horizontal = 4.dp, vertical = 1.dp)
                                ) {
                                    if (isWatched) {
                                        Icon(
                                            imageVector = Icons.Default.Check,
                                            contentDescription = "Visto",
                                            modifier = Modifier.size(12.dp),
                                            tint = Color.White
                                        )
                                    } else {
                                        Text(
                                            text = item.episodeNumber.toString(),
                                            color = Color.White,
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                        } else {
                            // Fallback: badge cuadrado con número
                            Box(
                                modifier = Modifier
                                    .size(42.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(
                                        if (isWatched) Color(0xFF2E7D32) else if (isFocused) TevePurplePrimary else TeveSurfaceVariant
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                // In the fallback badge, green for watched overrides the purple
                                // focus colour, which in turn overrides the plain surface colour.
                                if (isWatched) {
                                    Icon(imageVector = Icons.Default.Check, contentDescription = "Visto", modifier = Modifier.size(20.dp), tint = Color.White)
                                } else {
                                    Text(text = item.episodeNumber.toString(), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }

                    Spacer(modifier = Modifier.width(16.dp))

                    // 2. Información de título y duración
                    Column(modifier = Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Title priority: in raw mode the caption is used, then the file name,
                            // then the title. A saga shows the cleaned film name. A series shows
                            // the TMDB title with a chapter prefix. Otherwise the channel title is
                            // shown.
                            Text(
                                text = if (shouldSkipTmdb) {
                                    if (item.caption.isNotBlank()) {
                                        item.caption.trim()
                                    } else {
                                        // Fallback: nombre del archivo crudo
                                        item.fileName.ifEmpty { item.title }
                                    }
                                } else if (isSaga) {
                                    movieDisplayName
                                } else if (tmdb != null && tmdb.title.isNotBlank()) {
                                    // Título oficial de TMDB; el título original del canal se conserva en item.title
                                    val tmdbTitle = tmdb.title
                                    // The prefix appears only for positive numbers, so episode 3
                                    // reads "Capítulo 3 • " followed by the TMDB title, while
                                    // episode 0 shows the TMDB title alone.
                                    val prefix = if (item.episodeNumber > 0) "Capítulo ${item.episodeNumber} • " else ""
                                    "$prefix$tmdbTitle"
                                } else {
                                    item.title
                                },
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f, fill = false),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )

                            // Badge HQ si tiene multipartJson
                            if (item.multipartJson != null) {
                                // The HQ badge marks any episode whose `multipartJson` is set.
                                Spacer(modifier = Modifier.width(8.dp))
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(Color(0xFF00B0FF).copy(alpha = 0.25f))
                                        .border(1.dp, Color(0xFF00B0FF), RoundedCornerShape(4.dp))
                                        .padding(horizontal = 6.dp, vertical = 2.dp)
                                ) {
                                    Text(
                                        text = "💎 HQ",
                                        color = Color(0xFF80D8FF),
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }

                            // Badge visto / progreso
                            if (isWatched) {
                                // A watched badge replaces the percentage. The two are never shown
                                // together.
                                Spacer(modifier = Modifier.width(8.dp))
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(Color(0x334CAF50))
                                        .padding(horizontal = 6.dp, vertical = 2.dp)
                                ) {
                                    Text(
                                        text = "✓ Visto",
                                        color = Color(0xFF81C784),
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            } else if (progressPercent != null) {
                                // Very small progress can still display "0%", because the
                                // percentage is truncated while any fraction above zero produces a
                                // value.
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = "$progressPercent%",
                                    color = TeveCyanAccent,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(4.dp))
                        // "Año • Duración • Tamaño • Auto (N formatos)"
                        // Para sagas, usamos el año real de la película (parsed.year) en vez de `durationText`.
                        val yearPart = if (isSaga && !parsed.year.isNullOrBlank()) "${parsed.year}  •  " else ""
                        // Sagas always read "Película". Series use the TMDB runtime when it is
                        // positive, for example "45 min", and otherwise the channel's duration
                        // text.
                        val durationPart = if (isSaga) "Película"
                            else if ((tmdb?.durationMinutes ?: 0) > 0) "${tmdb?.durationMinutes} min"
                            else item.durationText
                        // The format note is added only when the episode has more than one source,
                        // for example "Auto (3 formatos)".
                        val formatPart = if (item.sources.size > 1) "  •  Auto (${item.sources.size} formatos)" else ""
                        // Sizes are first truncated to whole MiB. For example, 1,610,612,736 bytes
                        // gives 1536 MB, which is 1024 or more and so shows as "1.5 GB".
                        // 524,288,000 bytes shows as "500 MB". A size of zero or below gives an
                        // empty part.
                        val sizeStr = if (item.fileSize <= 0) "" else {
                            val mb = item.fileSize / 1048576L
                            if (mb >= 1024) "%.1f GB".format(mb / 1024.0) else "$mb MB"
                        }
                        // A saga row reads like "2008  •  Película  •  1.5 GB". A series row reads
                        // like "45 min  •  500 MB  •  Auto (2 formatos)".
                        Text(
                            text = "$yearPart$durationPart  •  $sizeStr$formatPart",
                            color = TeveTextMuted,
                            fontSize = 13.sp
                        )
                        // Sinopsis del capítulo (máx 2 líneas)
                        val episodeOverview = tmdb?.overview
                        // The TMDB synopsis is shown only for series and only when it is not
                        // blank, capped at two lines.
                        if (!isSaga && !episodeOverview.isNullOrBlank()) {
                            Spacer(modifier = Modifier.height(3.dp))
                            Text(
                                text = episodeOverview,
                                color = Color.White.copy(alpha = 0.65f),
                                fontSize = 12.sp,
                                lineHeight = 16.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.width(12.dp))

                // The trailing play icon turns cyan while the row has focus.
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = "Reproducir",
                    modifier = Modifier.size(28.dp),
                    tint = if (isFocused) TeveCyanAccent else TeveTextMuted
                )
            }

            // Barra de progreso al pie de la tarjeta
            if (progressPercent != null && progressFraction > 0f) {
                // The bar is drawn only when there is partial progress, so watched and unstarted
                // episodes have none.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.5.dp)
                        .background(Color(0x33FFFFFF))
                ) {
                    // The fill width equals the progress fraction, so 0.5 fills half of the track.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(progressFraction)
                            .background(TevePurplePrimary)
                    )
                }
            }
        }
    }
}
