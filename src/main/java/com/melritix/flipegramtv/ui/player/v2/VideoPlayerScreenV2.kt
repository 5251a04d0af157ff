/*
 * Plays one video from a Telegram-backed stream, a local proxy URL or an HTTP URL inside a Compose
 * TV screen, with its own HUD, remote-key seeking, track menu, next-episode autoplay and an error
 * overlay. VideoPlayerScreenV2 builds an ExoPlayer once per url, and that player's listener writes
 * into Compose state. Coroutine effects then poll the player to drive the HUD, the buffer readout
 * and the periodic saves to the watch-progress database. The player is released in a dispose
 * effect. Key presses go through onPreviewKeyEvent on a root Box that must hold focus, so every
 * overlay that closes hands focus back to it. PlayerErrorOverlay is shown whenever errorMessage
 * becomes non-null, and formatTime renders the millisecond values shown in the HUD.
 */
package com.melritix.flipegramtv.ui.player.v2

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import com.melritix.flipegramtv.TeveFlipeApp
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.stream.v2.StreamingConfig
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartSessionRegistry
import com.melritix.flipegramtv.data.stream.v3.TdDataSource
import com.melritix.flipegramtv.data.stream.v3.TeVeJoinedDataSourceFactory
import com.melritix.flipegramtv.data.stream.v3.streamType
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import com.melritix.flipegramtv.data.telemetry.PlaybackDiagnosticsTracker
import com.melritix.flipegramtv.data.telemetry.PlaybackStartupProfiler
import com.melritix.flipegramtv.ui.player.ClassifiedPlaybackError
import com.melritix.flipegramtv.ui.player.PlaybackErrorClassifier
import com.melritix.flipegramtv.ui.player.PlaybackErrorType
import com.melritix.flipegramtv.ui.player.PlayerMenuOverlay
import com.melritix.flipegramtv.ui.player.TeveFlipeSideSeekOverlay
import com.melritix.flipegramtv.ui.player.format.DolbyVisionBaseLayer
import com.melritix.flipegramtv.ui.player.openInExternalPlayer
import com.melritix.flipegramtv.ui.theme.TeveCyanAccent
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen error panel. It picks an icon, a title and a description from the classified error's
 * type and shows one or two buttons. The second button appears only when the external player is
 * offered. When error is null, every text comes from the ordinal fallbacks below and the raw
 * message.
 */
@Composable
fun PlayerErrorOverlay(
    error: ClassifiedPlaybackError?,
    message: String,
    url: String,
    title: String,
    onBack: () -> Unit,
    onOpenExternal: () -> Unit
) {
    val context = LocalContext.current
    // Focus targets for the two buttons; the LaunchedEffect below sends initial focus to whichever
    // button is the primary action.
    val openExternalFocus = remember { FocusRequester() }
    val backFocus = remember { FocusRequester() }
    // A missing classification is treated as UNKNOWN, so it lands in the else branches of the
    // ordinal tables below.
    val type = error?.type ?: PlaybackErrorType.UNKNOWN
    // Without a classified error, fall back to keyword matching on the raw message
    val canOpenInExternalPlayer = error?.canOpenInExternalPlayer ?: !(
        message.contains("disponible", ignoreCase = true) ||
            message.contains("no encontrado", ignoreCase = true) ||
            message.contains("eliminado", ignoreCase = true) ||
            message.contains("404", ignoreCase = true) ||
            message.contains("almacenamiento", ignoreCase = true) ||
            message.contains("espacio", ignoreCase = true) ||
            message.contains("ENOSPC", ignoreCase = true)
        )

    // Keyed on canOpenInExternalPlayer, so focus moves again if the choice flips. runCatching
    // guards requestFocus, which throws if the requester is not yet attached to a node, for
    // example on the very first frame.
    LaunchedEffect(canOpenInExternalPlayer) {
        runCatching {
            if (canOpenInExternalPlayer) openExternalFocus.requestFocus() else backFocus.requestFocus()
        }
    }

    // Ordinals: 0 content unavailable, 1 storage full, 2 unsupported format, 3 network
    val icon = when (type.ordinal) {
        0 -> "\ud83d\udeab"
        1 -> "\ud83d\udcbe"
        2 -> "\ud83c\udf9e\ufe0f"
        3 -> "\ud83d\udce1"
        else -> "\u26a0\ufe0f"
    }
    // The classifier's own title wins, and the ordinal table applies only when the classified
    // error carries none.
    val errorTitle = error?.title ?: when (type.ordinal) {
        0 -> "Contenido no disponible"
        1 -> "Almacenamiento casi lleno en tu TV"
        2 -> "FORMATO NO COMPATIBLE"
        3 -> "Error de conexión de red"
        else -> "Error al reproducir vídeo"
    }
    // No fixed text exists for the network case (ordinal 3) or for unknown errors, so both show
    // the raw playback message instead.
    val description = error?.description ?: when (type.ordinal) {
        0 -> "Este contenido ya no está disponible en el canal de Telegram o fue eliminado. Se ha retirado de tu lista."
        1 -> "Tu dispositivo se ha quedado sin espacio de almacenamiento para la memoria intermedia de reproducción. Libera espacio para continuar."
        2 -> "Este vídeo utiliza un formato clásico que puede no ser compatible con el reproductor interno de este dispositivo. Puedes intentar reproducirlo con VLC, que ofrece compatibilidad adicional con formatos antiguos."
        else -> message
    }

    // Near-opaque black covers the whole player, so video frames behind it barely show.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.92f))
            // Back does what "Volver" does; unhandled, it would only move focus out of the buttons.
            .onPreviewKeyEvent { if (it.key == Key.Back) { if (it.type == KeyEventType.KeyUp) onBack(); true } else false },
        contentAlignment = Alignment.Center
    ) {
        // The text column is capped at 680 dp so long descriptions wrap instead of spanning a wide
        // TV screen.
        Column(
            modifier = Modifier
                .padding(32.dp)
                .widthIn(max = 680.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(icon, fontSize = 46.sp)
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                errorTitle,
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                description,
                color = Color(0xFFCCCCCC),
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp
            )
            Spacer(modifier = Modifier.height(28.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The external-player button exists only when it is offered. Otherwise
                // openExternalFocus has no node, and the LaunchedEffect above targets backFocus
                // instead.
                if (canOpenInExternalPlayer) {
                    Button(
                        onClick = { onOpenExternal() },
                        modifier = Modifier.focusRequester(openExternalFocus),
                        shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
                        colors = ButtonDefaults.colors(
                            containerColor = Color(0xFF6366F1),
                            contentColor = Color.White,
                            focusedContainerColor = TeveCyanAccent,
                            focusedContentColor = Color.Black
                        )
                    ) {
                        Text("Abrir con VLC")
                    }
                }
                // When it is the only button, it takes the accent color and the "Entendido" label;
                // otherwise it is the grey secondary "Volver".
                Button(
                    onClick = onBack,
                    modifier = Modifier.focusRequester(backFocus),
                    shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
                    colors = ButtonDefaults.colors(
                        containerColor = Color(if (canOpenInExternalPlayer) 0xFF333333 else 0xFF6366F1),
                        contentColor = Color.White,
                        focusedContainerColor = Color.White,
                        focusedContentColor = Color.Black
                    )
                ) {
                    Text(if (canOpenInExternalPlayer) "Volver" else "Entendido")
                }
            }
        }
    }
}

/**
 * Player screen. The url is turned into an effective URL, and one ExoPlayer is built per url with
 * a joined Telegram/HTTP data source. Compose state mirrors the player's state, and watch progress
 * is saved every 10 s, before moving to the next episode, before handing off to the external
 * player and on dispose. Remote keys drive seeking, the HUD, the menu and play/pause.
 */
@OptIn(UnstableApi::class)
@Composable
fun VideoPlayerScreenV2(
    url: String,
    title: String,
    videoId: String,
    thumbnailUrl: String?,
    isSeries: Boolean,
    topicId: Int,
    chatId: Long,
    messageId: Long,
    fileId: Int,
    durationMs: Long,
    nextEpisode: EpisodeItem?,
    backdropUrl: String?,
    logoUrl: String?,
    overview: String?,
    startPositionMs: Long,
    onNextEpisode: ((EpisodeItem) -> Unit)?,
    onBack: () -> Unit,
    onContentUnavailable: ((String, Long, Long) -> Unit)?,
    onMenuVisibilityChanged: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val logTag = "VideoPlayerScreenV2"

    // Starts true so the first composition counts as loading; STATE_READY clears it.
    var isBuffering by remember { mutableStateOf(true) }
    // Kept as a State object rather than only a delegate because SeekBufferDisposeEffect receives
    // the State itself.
    val isSeekingState = remember { mutableStateOf(false) }
    var isSeeking by isSeekingState
    // Set on the first STATE_READY. It gates the mid-playback spinner and ends the initial loading
    // overlay.
    var hasStartedPlayback by remember { mutableStateOf(false) }
    // A non-null value shows PlayerErrorOverlay and makes the root key handler pass every key
    // through.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var internalError by remember { mutableStateOf<ClassifiedPlaybackError?>(null) }
    var lastTrackSelection by remember { mutableStateOf<Any?>(null) }
    var showMenu by remember { mutableStateOf(false) }

    // Every menu open and close goes through here, so the caller's onMenuVisibilityChanged always
    // sees the same value as showMenu.
    val setMenuVisible: (Boolean) -> Unit = { visible ->
        showMenu = visible
        onMenuVisibilityChanged?.invoke(visible)
    }

    // Built once per composition lifetime; all progress reads and writes below go through this
    // DAO.
    val watchProgressDao = remember {
        WatchProgressDatabase.getDatabase(context).watchProgressDao()
    }

    // Whichever seek sets this first wins: an explicit startPositionMs (set while the player is
    // built) or the saved progress. Later attempts then skip their own seek.
    var isRestoringPosition by remember { mutableStateOf(false) }
    var audioTracks by remember { mutableStateOf<List<Format>>(emptyList()) }
    // Indexes into audioTracks, which is built per track group in onTracksChanged.
    var selectedAudioIndex by remember { mutableStateOf(0) }
    var subtitleTracks by remember { mutableStateOf<List<Format>>(emptyList()) }
    // Minus one means no subtitle selected; the subtitle callback disables the text track type for
    // any index outside subtitleTracks.
    var selectedSubtitleIndex by remember { mutableStateOf(-1) }
    val coroutineScope = rememberCoroutineScope()
    val pendingSeekValueMs = remember { mutableStateOf<Long?>(null) }
    val requestFocus = remember { FocusRequester() }

    // DPAD seek state
    var dpadSeekHudMs by remember { mutableStateOf<Long?>(null) }
    // The pending commit of a DPAD seek burst; each press cancels and replaces it, so only the
    // last press in a burst performs the real seek.
    var dpadSeekJob by remember { mutableStateOf<Job?>(null) }
    // The count of presses in the current burst, which picks the step size in handleDpadSeek.
    var seekCallCount by remember { mutableIntStateOf(0) }
    // Time and direction of the previous press; a press within 600 ms in the same direction
    // continues the burst.
    var lastDpadTime by remember { mutableLongStateOf(0L) }
    var lastDpadDirection by remember { mutableIntStateOf(0) }
    // Non-null only while a burst is pending. It shows the side seek overlay and lets a burst
    // continue.
    var dpadSeekDirection by remember { mutableStateOf<Int?>(null) }
    val seekPulseId = remember { mutableIntStateOf(0) }
    val cachedResumeLabel = remember { mutableStateOf("") }
    // The position a burst starts from; the accumulated offset is added to it to get the target.
    var dpadHudOffsetMs by remember { mutableLongStateOf(0L) }
    // The signed sum of all steps in the current burst, in milliseconds.
    var dpadSeekAccumulatedMs by remember { mutableLongStateOf(0L) }

    // Playback / HUD state
    var isPlaying by remember { mutableStateOf(true) }
    // Set at STATE_ENDED. It forces the next-episode card even if remainingMs could not be
    // computed, and it hides the spinner and seek overlays.
    var playlistFinished by remember { mutableStateOf(false) }
    var elapsedTime by remember { mutableLongStateOf(0L) }
    // Seeded from the caller's duration, then replaced by the player's duration once it is known.
    var totalDuration by remember { mutableLongStateOf(durationMs) }
    var showHud by remember { mutableStateOf(false) }
    // Updated on every interaction. Because it is a key of the auto-hide effect, each press
    // restarts the 5 s timer.
    var lastInteractionMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // While true, the auto-hide effect leaves the HUD on screen.
    var hudPinned by remember { mutableStateOf(false) }
    // Seconds left before autoplay; the card's countdown loop decrements it, and a url change
    // resets it.
    var autoplayCountdown by remember { mutableIntStateOf(10) }
    // Set by "Cancelar" and cleared only when the url changes, so the card stays hidden for the
    // rest of this video.
    var autoplayDismissed by remember { mutableStateOf(false) }
    val nextEpisodeFocus = remember { FocusRequester() }

    // Local proxy URLs are replaced by a direct TDLib file URL when a file id is known
    val effectiveUrl = remember(url, fileId) {
        if ((url.startsWith("http://127.0.0.1:8081/stream?") || url.startsWith("http://127.0.0.1:8080/stream?")) &&
            fileId > 0
        ) {
            // The type is derived only from the title, since the first argument is empty; a null
            // result falls back to Matroska.
            val mimeType = streamType("", title)
            "tdfile://" + fileId + "?type=" + URLEncoder.encode(mimeType ?: "video/x-matroska", "UTF-8")
        } else {
            url
        }
    }
    // True for the two native Telegram schemes. It turns on the buffer polling loop and the
    // percentage/MB readout in the HUD.
    val isTdUrl = remember(effectiveUrl) {
        effectiveUrl.startsWith("tdfile://") || effectiveUrl.startsWith("tdjoin://")
    }

    // Filled by the joined factory's callback whenever it opens a TdDataSource. When it becomes
    // null, the buffer progress is zeroed.
    var tdDataSource by remember { mutableStateOf<TdDataSource?>(null) }
    var tdProgress by remember { mutableFloatStateOf(0f) }
    var tdBufferedBytes by remember { mutableLongStateOf(0L) }
    // The text shown top-right while the HUD is visible or playback is paused.
    var statusText by remember { mutableStateOf("V3: Inicializando motor nativo...") }

    val app = remember { TeveFlipeApp.instance }
    val streamingSession = remember(fileId) { app.streamingServerV2?.getSession(fileId) }

    // Clears the buffer readout and the status line whenever the source changes, so values from
    // the previous file are not shown.
    LaunchedEffect(fileId, effectiveUrl) {
        tdProgress = 0f
        tdBufferedBytes = 0L
        statusText = "V3: Inicializando motor nativo..."
    }

    LaunchedEffect(tdDataSource) {
        if (tdDataSource == null) {
            tdProgress = 0f
        }
    }

    // Auto-hide HUD while playing
    LaunchedEffect(showHud, isPlaying, lastInteractionMs, hudPinned) {
        // The effect is keyed on lastInteractionMs too, so the 5 s delay always counts from the
        // latest interaction. A pause or a pinned HUD cancels the hide.
        if (showHud && isPlaying && !hudPinned) {
            delay(5_000L)
            showHud = false
        }
    }

    // Unknown duration yields Long.MAX_VALUE, which can never pass the 25 s test below, so the
    // card then appears only when playback ends.
    val remainingMs = remember(totalDuration, elapsedTime) {
        if (totalDuration > 0L) {
            (totalDuration - elapsedTime).coerceAtLeast(0L)
        } else {
            Long.MAX_VALUE
        }
    }

    // Shown only for series with a next episode and a handler, for videos longer than 30 s, in the
    // last 25 s or after the end. For example, a 45:00 episode at 44:40 has 20 000 ms left, so the
    // card appears.
    val showNextEpisodeCard = remember(
        isSeries, nextEpisode, onNextEpisode, remainingMs, playlistFinished, autoplayDismissed, totalDuration
    ) {
        isSeries && nextEpisode != null && onNextEpisode != null && !autoplayDismissed &&
            totalDuration > 30_000L && (remainingMs <= 25_000L || playlistFinished)
    }

    // Records the current episode as fully watched (position equal to duration) and immediately
    // hands the next episode to the caller. The write runs in its own IO scope so it is not
    // cancelled when this screen leaves composition; onNextEpisode does not wait for it.
    fun proceedToNextEpisode() {
        val episode = nextEpisode ?: return
        // Prefers the duration the player reported and falls back to the caller's value; both
        // fields are written with it.
        val finalPositionMs = if (totalDuration > 0L) totalDuration else durationMs
        CoroutineScope(Dispatchers.IO).launch {
            watchProgressDao.saveProgress(
                WatchProgressEntity(
                    mediaId = videoId,
                    title = title,
                    thumbnailPath = thumbnailUrl ?: "",
                    videoStreamUrl = url,
                    lastPositionMs = finalPositionMs,
                    totalDurationMs = finalPositionMs,
                    chatId = chatId,
                    messageId = messageId,
                    fileId = fileId,
                    isSeries = isSeries,
                    topicId = topicId,
                    updatedAt = System.currentTimeMillis()
                )
            )
        }
        onNextEpisode?.invoke(episode)
    }

    // Restarts whenever the card's visibility flips. If the card hides (for example "Cancelar"
    // sets autoplayDismissed), the running loop is cancelled, and the new run returns at once.
    LaunchedEffect(showNextEpisodeCard) {
        if (!showNextEpisodeCard) return@LaunchedEffect
        runCatching { nextEpisodeFocus.requestFocus() }
        // The count is reset on every show so a card that reappears starts again from 10.
        autoplayCountdown = 10
        while (autoplayCountdown > 0) {
            delay(1_000L)
            autoplayCountdown -= 1
        }
        // Reached only if all ten one-second ticks complete without cancellation.
        proceedToNextEpisode()
    }

    // Limits audio to two channels and prefers Spanish audio and subtitle tags; undetermined
    // subtitle languages are also accepted. Created once and handed to the player builder.
    val trackSelector = remember {
        DefaultTrackSelector(context).apply {
            setParameters(
                buildUponParameters()
                    .setMaxAudioChannelCount(2)
                    .setPreferredAudioLanguages("spa", "es", "esp", "es-ES", "es-419")
                    .setPreferredTextLanguages("spa", "es")
                    .setSelectUndeterminedTextLanguage(true)
            )
        }
    }

    // ── PlayerView Initialization ─────────────────────────────────────────────
    val player = remember(url) {
        // A missing ActivityManager is treated as a 192 MB memory class, which is not low-RAM and
        // gets the 48 MB buffer.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memoryClassMb = activityManager?.memoryClass ?: 192
        // Low-RAM means the system flag or a memory class under 192 MB. For example, a memory
        // class of 256 gives 96 MB and a 10 s back buffer, while 160 gives 32 MB and 3 s.
        val isLowRamDevice = (activityManager?.isLowRamDevice ?: false) || memoryClassMb < 192

        // Target byte buffer scaled to the device RAM class
        val targetBufferBytes = when {
            // Low-RAM devices get 32 MB, which comes before the memory-class tiers.
            isLowRamDevice -> 32 * 1024 * 1024
            memoryClassMb >= 384 -> 128 * 1024 * 1024
            memoryClassMb >= 256 -> 96 * 1024 * 1024
            else -> 48 * 1024 * 1024
        }
        // Low-RAM devices keep less already-played media for quick backward seeks.
        val backBufferMs = if (isLowRamDevice) 3_000 else 10_000

        // The log values are written by hand and must be kept equal to the builder arguments
        // below.
        Log.i(logTag, "[LoadControlConfig] DefaultLoadControl (Exp B): minBuffer=20000ms maxBuffer=60000ms " +
            "bufferForPlayback=3000ms bufferForPlaybackAfterRebuffer=16000ms " +
            "targetBufferBytes=${targetBufferBytes / 1048576}MB backBuffer=${backBufferMs}ms")

        // Buffers between 20 and 60 s ahead. Playback starts with 3 s buffered, but after a
        // rebuffer it needs 16 s. With time prioritized over size, the duration thresholds take
        // precedence over the byte target.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                20_000,  // minBufferMs
                60_000,  // maxBufferMs
                3_000,   // bufferForPlaybackMs
                16_000   // bufferForPlaybackAfterRebufferMs
            )
            .setTargetBufferBytes(targetBufferBytes)
            .setBackBuffer(backBufferMs, true)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        val tdInstance = TelegramClientManager.getInstance(context)
        val tdFactory = tdInstance.client?.let {
            TdDataSource.Factory(it)
        }
        // Long connect and read timeouts, and redirects between http and https are followed.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(45_000)
            .setReadTimeoutMs(90_000)
            .setAllowCrossProtocolRedirects(true)
        // Serves non-HTTP schemes as well, with HTTP going through httpFactory.
        val dataSourceFactory = DefaultDataSource.Factory(context, httpFactory)
        // The client is read through a lambda each time, so a client that becomes available later
        // is still used. Non-Telegram URIs go to dataSourceFactory, and each TdDataSource it
        // creates is published into tdDataSource state.
        val joinedFactory = TeVeJoinedDataSourceFactory(
            { tdInstance.client },
            dataSourceFactory,
            { source -> tdDataSource = source }
        )

        // Wraps the default extractors and serves as the extractor factory of the progressive
        // source below.
        val dvLayer = DolbyVisionBaseLayer(context, DefaultExtractorsFactory())

        // Explicit mime type from the "type" query parameter, else guessed from the extension
        val extractedMimeType = when {
            effectiveUrl.contains("type=") -> {
                runCatching {
                    Uri.parse(effectiveUrl).getQueryParameter("type")
                }.getOrNull()
            }
            // Extension checks are plain substring matches tried in this order, so the first match
            // anywhere in the URL decides.
            effectiveUrl.contains(".avi", ignoreCase = true) -> "video/x-msvideo"
            effectiveUrl.contains(".mkv", ignoreCase = true) -> "video/x-matroska"
            effectiveUrl.contains(".mp4", ignoreCase = true) || effectiveUrl.contains(".m4v", ignoreCase = true) -> "video/mp4"
            effectiveUrl.contains(".webm", ignoreCase = true) -> "video/webm"
            effectiveUrl.contains(".ts", ignoreCase = true) || effectiveUrl.contains(".m2ts", ignoreCase = true) -> "video/mp2t"
            effectiveUrl.contains(".flv", ignoreCase = true) -> "video/x-flv"
            else -> null
        }

        // When the type is unknown, no MIME type is set and the extractors sniff the container
        // themselves.
        val mediaItemBuilder = MediaItem.Builder().setUri(effectiveUrl)
        if (extractedMimeType != null) {
            mediaItemBuilder.setMimeType(extractedMimeType)
        }
        val mediaItem = mediaItemBuilder.build()
        // Media always goes through a progressive source, whatever the scheme.
        val mediaSource = ProgressiveMediaSource.Factory(joinedFactory, dvLayer).createMediaSource(mediaItem)

        // Extension decoders are preferred over platform ones. Decoder fallback allows another
        // decoder when initialization fails, and MediaCodec asynchronous queueing is forced off.
        val renderersFactory = object : DefaultRenderersFactory(context) {}.apply {
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            setEnableDecoderFallback(true)
            forceDisableMediaCodecAsynchronousQueueing()
        }

        // Movie/media attributes; with handleAudioFocus true, the player pauses and resumes itself
        // on audio focus changes.
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .setUsage(C.USAGE_MEDIA)
            .build()

        // CLOSEST_SYNC moves every seek to the nearest sync frame, so DPAD targets land on
        // keyframes rather than exact milliseconds.
        ExoPlayer.Builder(context, renderersFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setSeekParameters(SeekParameters.CLOSEST_SYNC)
            .setAudioAttributes(audioAttributes, true) // handleAudioFocus = true
            .build().also { p ->
                p.volume = 1f

                // Force stereo downmix
                p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                    .setMaxAudioChannelCount(2)
                    .setPreferredAudioLanguages("es", "spa", "es-ES", "es-MX", "es-419")
                    .build()

                // The source must be set before prepare, which starts loading it.
                p.setMediaSource(mediaSource)

                // Startup profiler checkpoint taken just before the first seek and prepare.
                PlaybackStartupProfiler.markT3()
                // Seeking before prepare makes the first load start at the resume point. Setting
                // the flag here, during remember, keeps the saved-progress effect from seeking
                // again.
                if (startPositionMs > 0L) {
                    isRestoringPosition = true
                    p.seekTo(startPositionMs)
                }
                // playWhenReady makes playback start as soon as the buffer reaches the 3 s
                // threshold.
                p.prepare()
                p.playWhenReady = true

                // Local to the listener and used only for the buffering-duration log; zero means
                // no buffering period is open.
                var bufferingStartedAtMs = 0L
                p.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        when (playbackState) {
                            Player.STATE_BUFFERING -> {
                                isBuffering = true
                                bufferingStartedAtMs = System.currentTimeMillis()
                            }
                            Player.STATE_READY -> {
                                // Logs how long the last buffering period took, then closes it.
                                if (bufferingStartedAtMs > 0L) {
                                    Log.d(logTag, "Buffering took ${System.currentTimeMillis() - bufferingStartedAtMs}ms")
                                    bufferingStartedAtMs = 0L
                                }
                                isBuffering = false
                                // Reaching READY ends any DPAD seek overlay started by the
                                // debounced commit.
                                isSeeking = false
                                hasStartedPlayback = true
                                // Uses the player's duration when known, else the caller's; an
                                // unknown zero from both leaves the old value.
                                if (p.duration > 0L) {
                                    totalDuration = p.duration
                                } else if (durationMs > 0L) {
                                    totalDuration = durationMs
                                }
                            }
                            // Marks the end so the next-episode card can appear even without a
                            // known duration.
                            Player.STATE_ENDED -> {
                                isBuffering = false
                                playlistFinished = true
                            }
                        }
                    }

                    // Drives the HUD: paused playback keeps the HUD and status text shown.
                    override fun onIsPlayingChanged(playing: Boolean) {
                        isPlaying = playing
                    }

                    // One entry per group, the group's first format, which the menu labels by
                    // its language. The menu callbacks filter currentTracks the same way, so a
                    // list index maps to the same group.
                    override fun onTracksChanged(tracks: Tracks) {
                        audioTracks = tracks.groups
                            .filter { it.type == C.TRACK_TYPE_AUDIO }
                            .map { it.getTrackFormat(0) }
                        subtitleTracks = tracks.groups
                            .filter { it.type == C.TRACK_TYPE_TEXT }
                            .map { it.getTrackFormat(0) }
                    }

                    // Any fatal error clears buffering, zeroes the buffer readout and sets
                    // errorMessage, which replaces the player UI with PlayerErrorOverlay.
                    override fun onPlayerError(error: PlaybackException) {
                        Log.e(logTag, "Playback error for $title", error)
                        // The classification drives the overlay texts, the external-player offer
                        // and the content-removal callback below.
                        val classified = PlaybackErrorClassifier.classify(error, title)
                        internalError = classified
                        // Falls back to the error code name so errorMessage is non-null and the
                        // overlay always appears.
                        errorMessage = error.message ?: error.errorCodeName
                        // Duration falls back to the caller's value when the player does not know
                        // it yet.
                        PlaybackDiagnosticsTracker.recordError(
                            context, title, url, "V2 (Bounded Cache)", 8081, p.currentPosition,
                            if (p.duration > 0L) p.duration else durationMs, error, classified
                        )
                        isBuffering = false
                        tdProgress = 0f
                        tdBufferedBytes = 0L
                        // Content removed from the channel: (mediaId, messageId, chatId), as the purge handler takes them
                        if (classified.type.ordinal == 0) {
                            onContentUnavailable?.invoke(videoId, messageId, chatId)
                        }
                    }
                })
            }
    }

    // Restore saved progress when no explicit start position was given
    LaunchedEffect(videoId) {
        // While the player is built, startPositionMs > 0 already sets the flag, so an explicit
        // start position always wins over saved progress.
        if (isRestoringPosition) return@LaunchedEffect
        // The database read runs on IO; the seek then happens only for a positive saved position.
        val saved = withContext(Dispatchers.IO) { watchProgressDao.getProgress(videoId) }
        if (saved != null && saved.lastPositionMs > 0L) {
            isRestoringPosition = true
            // The player is touched on the main thread it was built on.
            withContext(Dispatchers.Main) { player.seekTo(saved.lastPositionMs) }
        }
    }

    // Seeks only if neither the build-time seek nor the saved-progress restore has claimed the
    // position.
    LaunchedEffect(startPositionMs) {
        if (startPositionMs > 0L && !isRestoringPosition) {
            isRestoringPosition = true
            player.seekTo(startPositionMs)
        }
    }

    // Periodic progress save
    LaunchedEffect(player, videoId) {
        // Saves every 10 s but only while playing, so a paused player writes nothing here; leaving
        // or switching players saves elsewhere.
        while (true) {
            delay(10_000L)
            if (player.isPlaying) {
                val position = player.currentPosition
                // Same duration fallback as in the error handler.
                val duration = if (player.duration > 0L) player.duration else durationMs
                withContext(Dispatchers.IO) {
                    watchProgressDao.saveProgress(
                        WatchProgressEntity(
                            mediaId = videoId,
                            title = title,
                            thumbnailPath = thumbnailUrl ?: "",
                            videoStreamUrl = url,
                            lastPositionMs = position,
                            totalDurationMs = duration,
                            chatId = chatId,
                            messageId = messageId,
                            fileId = fileId,
                            isSeries = isSeries,
                            topicId = topicId,
                            updatedAt = System.currentTimeMillis()
                        )
                    )
                }
            }
        }
    }

    // Position polling for the HUD
    LaunchedEffect(player) {
        // Polls every 500 ms. elapsedTime feeds the HUD, remainingMs and thus the next-episode
        // card, and the volume label.
        while (true) {
            elapsedTime = player.currentPosition
            if (player.duration > 0L) {
                totalDuration = player.duration
            }
            delay(500L)
        }
    }

    // On a new url, all per-video flags return to their initial values, so an old error or a
    // dismissed card does not carry over.
    LaunchedEffect(url) {
        isBuffering = true
        isSeeking = false
        hasStartedPlayback = false
        playlistFinished = false
        autoplayCountdown = 10
        autoplayDismissed = false
        errorMessage = null
        internalError = null
    }

    // Keeps the screen on for as long as the player screen is composed; a context that is not an
    // Activity skips it.
    DisposableEffect(Unit) {
        val window = (context as? Activity)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Save the last position, release the player and its stream when leaving
    DisposableEffect(url) {
        // Keyed on url like the player itself, so the old player's cleanup runs before the next
        // url's effect registers.
        PlayerDisposeEffect(
            player, durationMs, videoId, fileId, url, app, watchProgressDao, title, thumbnailUrl ?: "",
            isSeries, topicId, chatId, messageId
        )
    }

    // Closing the menu on disposal also reports false through onMenuVisibilityChanged to the
    // caller; a low-storage rolling window of the file is given up.
    DisposableEffect(Unit) {
        SeekBufferDisposeEffect(fileId, isSeekingState, setMenuVisible)
    }

    // Back closes the menu first and returns focus to the root; only with the menu closed does it
    // leave the screen. Back on the error overlay is taken by that overlay's own key handler.
    BackHandler {
        if (showMenu) {
            setMenuVisible(false)
            runCatching { requestFocus.requestFocus() }
        } else {
            onBack()
        }
    }

    // Initial focus on the root Box; without it the preview key handler receives no DPAD events.
    LaunchedEffect(Unit) {
        runCatching { requestFocus.requestFocus() }
    }

    // Returns focus to the root after the menu closes by any path, so seeking keys work again.
    LaunchedEffect(showMenu) {
        if (!showMenu) {
            runCatching { requestFocus.requestFocus() }
        }
    }

    // Runs only for the native Telegram schemes, refreshing the buffer readout once a second until
    // the player or isTdUrl changes.
    LaunchedEffect(player, isTdUrl) {
        if (!isTdUrl) return@LaunchedEffect
        while (true) {
            tdBufferedBytes = player.bufferedPosition
            tdProgress = player.bufferedPercentage / 100f
            delay(1_000L)
        }
    }

    // Shows the HUD and restarts its auto-hide timer.
    fun showPlaybackHud() {
        showHud = true
        lastInteractionMs = System.currentTimeMillis()
    }

    // ── DPAD seek handler ───────────────────────────────────────────────────────
    fun handleDpadSeek(direction: Int) {
        // Accumulates a burst of presses into one seek target shown in the overlay and commits it
        // 700 ms after the last press. For example, from 60 000 ms, three right presses 200 ms
        // apart give counts 1, 2, 3 and steps of 10 s, 10 s and 15 s, so the target is 95 000 ms.
        showPlaybackHud()
        val now = System.currentTimeMillis()

        // Keep accumulating while presses in the same direction are close together
        if (now - lastDpadTime < 600L && lastDpadDirection == direction && dpadSeekDirection != null) {
            seekCallCount += 1
        } else {
            seekCallCount = 1
            // A fresh burst starts from the uncommitted target of a previous burst if one is still
            // pending, else from the real position, so quick direction reversals do not lose
            // earlier input.
            dpadHudOffsetMs = dpadSeekHudMs ?: player.currentPosition
            dpadSeekAccumulatedMs = 0L
        }
        lastDpadTime = now
        lastDpadDirection = direction

        // Step size grows with the burst: presses 1–2 move 10 s, 3–5 move 15 s, 6–10 move 30 s and
        // further presses 60 s.
        val step = when {
            seekCallCount > 10 -> 60_000L
            seekCallCount > 5 -> 30_000L
            seekCallCount > 2 -> 15_000L
            else -> 10_000L
        }
        dpadSeekAccumulatedMs += direction * step

        // Unknown duration leaves only the lower clamp at 0.
        val maxDuration = if (totalDuration > 0L) totalDuration else Long.MAX_VALUE
        // Clamped to [0, duration]; for example, 5 000 ms with two left presses gives -15 000,
        // which becomes 0.
        val targetMs = (dpadHudOffsetMs + dpadSeekAccumulatedMs).coerceIn(0L, maxDuration)

        dpadSeekDirection = direction
        dpadSeekHudMs = targetMs

        // Cancel and schedule commit
        dpadSeekJob?.cancel()
        // Only this job seeks. Each new press cancels it, so the player sees a single seek per
        // burst.
        dpadSeekJob = coroutineScope.launch {
            delay(700L)
            // Shows the seek overlay until the listener's STATE_READY clears isSeeking.
            isSeeking = true
            player.seekTo(targetMs)
            // Clearing both values hides the side overlay and makes the next press start a new
            // burst.
            dpadSeekHudMs = null
            dpadSeekDirection = null
        }
    }

    // ── Body ──────────────────────────────────────────────────────────────────
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(requestFocus)
            .focusable()
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.type != KeyEventType.KeyDown || showMenu || errorMessage != null) {
                    // Key-ups, and every key while the menu or error overlay is open, pass through
                    // unhandled.
                    false
                } else {
                    when (keyEvent.key) {
                        Key.DirectionLeft -> {
                            // While the next-episode card is shown, left/right are left to the
                            // focus system so they move between its buttons.
                            if (showNextEpisodeCard) {
                                false
                            } else {
                                handleDpadSeek(-1)
                                true
                            }
                        }
                        Key.DirectionRight -> {
                            if (showNextEpisodeCard) {
                                false
                            } else {
                                handleDpadSeek(1)
                                true
                            }
                        }
                        // Toggles playback and shows the HUD; onIsPlayingChanged then updates
                        // isPlaying.
                        Key.MediaPlayPause -> {
                            if (player.isPlaying) player.pause() else player.play()
                            showPlaybackHud()
                            true
                        }
                        Key.Menu -> {
                            setMenuVisible(true)
                            true
                        }
                        // With no next episode, proceedToNextEpisode returns at once, but the key
                        // is still consumed.
                        Key.MediaNext -> {
                            proceedToNextEpisode()
                            true
                        }
                        // Shows the HUD but returns false, so focused buttons (such as the
                        // next-episode card) still get clicks and focus moves.
                        Key.DirectionCenter, Key.Enter, Key.DirectionUp, Key.DirectionDown -> {
                            showPlaybackHud()
                            false
                        }
                        else -> false
                    }
                }
            }
    ) {
        // The view only renders the player, since its built-in controller is turned off.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    this.player = player
                    useController = false  // We render our own Compose HUD
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        // The overlay gets the pending direction and its sign, the accumulated offset, the burst's
        // base position and the target, or the live position when no burst is pending.
        TeveFlipeSideSeekOverlay(
            dpadSeekDirection != null,
            dpadSeekDirection ?: 0,
            dpadSeekAccumulatedMs,
            dpadHudOffsetMs,
            dpadSeekHudMs ?: player.currentPosition
        )

        // This spinner covers only rebuffering after playback has started; before that the initial
        // loading overlay covers the screen.
        if (hasStartedPlayback && isBuffering && !isSeeking && !playlistFinished && errorMessage == null) {
            // One full turn per second, restarting with a linear speed.
            val rotation = rememberInfiniteTransition(label = "v2_spinner").animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart),
                label = "v2_rotation"
            )
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.65f), RoundedCornerShape(16.dp))
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Canvas(modifier = Modifier.size(48.dp)) {
                        drawArc(
                            color = Color.White,
                            startAngle = rotation.value,
                            sweepAngle = 270f,
                            useCenter = false,
                            style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round)
                        )
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    Text("Cargando vídeo...", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
            }
        }

        // Multipart streams join several volumes behind one manifest
        val isMultipart = remember(url) { url.contains("/stream_multipart") }
        // The manifest id is the text after "manifest_id=" up to the next "&". For example,
        // "...stream_multipart?manifest_id=abc&x=1" gives "abc".
        val manifestId = remember(url) {
            if (isMultipart) url.substringAfter("manifest_id=").substringBefore("&") else null
        }
        // A manifest missing from the registry leaves manifest null, which hides both the
        // multipart label and the volume label.
        val manifest = remember(manifestId) {
            if (manifestId != null) MultipartSessionRegistry.getManifest(manifestId) else null
        }
        // Size is shown in GiB by dividing by 1024³. For example, 5 368 709 120 bytes gives "5.0
        // GB".
        val multipartLabel = remember(manifest) {
            if (manifest != null) {
                "Enlazando ${manifest.parts.size} volúmenes de Alta Calidad en directo (" +
                    String.format(Locale.US, "%.1f GB", manifest.totalSizeBytes / 1.073741824E9) + ")..."
            } else {
                null
            }
        }

        // Dims the video while a committed seek is loading and shows the title, the position and,
        // for multipart streams, the volume label.
        if (isSeeking && !playlistFinished && errorMessage == null) {
            AnimatedVisibility(
                visible = isSeeking,
                enter = fadeIn(tween(250)),
                exit = fadeOut(tween(350))
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.6f)),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.height(8.dp))
                        // Reads the player position directly; it updates only when something else
                        // recomposes this overlay.
                        Text(formatTime(player.currentPosition), color = Color(0xFFCCCCCC), fontSize = 14.sp)
                        if (multipartLabel != null) {
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(multipartLabel, color = Color(0xFFA5B4FC), fontSize = 13.sp)
                        }
                    }
                }
            }
        }

        // After playback starts, the overlay stays composed 500 ms longer so its 450 ms fade-out
        // can finish before it is removed.
        var showInitialOverlay by remember { mutableStateOf(true) }
        LaunchedEffect(hasStartedPlayback) {
            if (hasStartedPlayback) {
                delay(500L)
                showInitialOverlay = false
            }
        }

        // Maps the elapsed fraction of time onto the byte range to find the current volume. For
        // example, 30 of 60 minutes in a 4 GB manifest gives a 2 GB offset, and the part
        // containing it is shown 1-based.
        val volumeLabel = remember(elapsedTime, totalDuration, manifest) {
            if (manifest != null && totalDuration > 0L) {
                val part = manifest.findPartForOffset(
                    (elapsedTime.toDouble() / totalDuration * manifest.totalSizeBytes).toLong()
                )
                "Volumen " + ((part?.partIndex ?: 0) + 1) + " de " + manifest.parts.size
            } else {
                null
            }
        }

        // Never shown on top of an error, and removed once the delayed flag above turns false.
        if (showInitialOverlay && errorMessage == null) {
            AnimatedVisibility(
                visible = !hasStartedPlayback,
                enter = fadeIn(),
                exit = fadeOut(tween(450))
            ) {
                // The loading screen with the title's backdrop and logo, in the seasonal theme's accent.
                StremioLoadingOverlay(
                    title = title,
                    backdropUrl = backdropUrl.orEmpty(),
                    fallbackBackdropUrl = thumbnailUrl.orEmpty(),
                    logoUrl = logoUrl.orEmpty(),
                    resumeMillis = startPositionMs,
                    badge = multipartLabel
                )
            }
        }

        val statsEnabled = remember(context) { StreamingConfig.isV2StatsEnabled(context) }

        // The status line follows the same visibility rule as the bottom HUD: shown on interaction
        // or while paused.
        AnimatedVisibility(
            visible = showHud || !isPlaying,
            modifier = Modifier.align(Alignment.TopEnd),
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(250))
        ) {
            Text(
                statusText,
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 11.sp,
                modifier = Modifier
                    .padding(16.dp)
                    .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            )
        }

        // Bottom HUD with the title, the volume label, the progress bar, the times and, for
        // Telegram streams, the buffer readout.
        AnimatedVisibility(
            visible = showHud || !isPlaying,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(horizontal = 32.dp, vertical = 20.dp)
            ) {
                Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                if (volumeLabel != null) {
                    Text(volumeLabel, color = Color(0xFFA5B4FC), fontSize = 12.sp)
                }
                Spacer(modifier = Modifier.height(8.dp))
                // Progress is clamped to [0, 1]. For example, 15 min into a 60 min video fills a
                // quarter of the bar.
                val progress = if (totalDuration > 0L) {
                    (elapsedTime.toFloat() / totalDuration).coerceIn(0f, 1f)
                } else {
                    0f
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .background(Color.White.copy(alpha = 0.3f))
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress)
                            .height(4.dp)
                            .background(Color(0xFF6366F1))
                    )
                }
                Spacer(modifier = Modifier.height(6.dp))
                Row {
                    Text(
                        "${formatTime(elapsedTime)} / ${formatTime(totalDuration)}",
                        color = Color.White,
                        fontSize = 13.sp
                    )
                    // The buffer readout shows only for Telegram schemes, matching the polling
                    // effect that fills it.
                    if (isTdUrl) {
                        Text(
                            "  •  ${(tdProgress * 100).toInt()}% (${tdBufferedBytes / 1048576} MB)",
                            color = Color(0xFFCCCCCC),
                            fontSize = 13.sp
                        )
                    }
                }
            }
        }

        // Next episode card
        if (showNextEpisodeCard && nextEpisode != null) {
            // Bottom-right card with the countdown and two buttons; the countdown effect focuses
            // "Ver ahora" when the card appears.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 40.dp, bottom = 40.dp)
                    .background(Color(0xEE1E1B4B), RoundedCornerShape(16.dp))
                    .border(2.dp, Color(0xFF6366F1), RoundedCornerShape(16.dp))
                    .padding(20.dp)
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        "Siguiente Episodio en " + autoplayCountdown + "s",
                        color = Color(0xFFA5B4FC),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        nextEpisode.title,
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Goes to the next episode at once; clicking also cancels the countdown
                        // effect because the screen moves on.
                        Button(
                            onClick = { proceedToNextEpisode() },
                            modifier = Modifier.focusRequester(nextEpisodeFocus),
                            colors = ButtonDefaults.colors(
                                containerColor = Color(0xFF4F46E5),
                                contentColor = Color.White
                            )
                        ) {
                            Text("Ver ahora")
                        }
                        // Dismissal hides the card, which cancels the countdown, and keeps it
                        // hidden until the url changes.
                        Button(
                            onClick = { autoplayDismissed = true },
                            colors = ButtonDefaults.colors(
                                containerColor = Color(0xFF374151),
                                contentColor = Color.White
                            )
                        ) {
                            Text("Cancelar")
                        }
                    }
                }
            }
        }

        if (showMenu) {
            // Argument order: title, audio list and selection, audio callback, subtitle list and
            // selection, subtitle callback, open-externally callback, close callback.
            PlayerMenuOverlay(
                title,
                audioTracks,
                selectedAudioIndex,
                { index, track ->
                    selectedAudioIndex = index
                    lastTrackSelection = track
                    // Filters currentTracks the same way onTracksChanged built audioTracks, so the
                    // menu index selects the matching group; the override picks its first track.
                    val audioGroups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
                    audioGroups.getOrNull(index)?.let { group ->
                        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0))
                            .build()
                    }
                    setMenuVisible(false)
                    runCatching { requestFocus.requestFocus() }
                },
                subtitleTracks,
                selectedSubtitleIndex,
                { index ->
                    selectedSubtitleIndex = index
                    lastTrackSelection = index
                    val textGroups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
                    // Minus one, or any index outside the list, disables the text track type
                    // instead of overriding a group.
                    val group = if (index in subtitleTracks.indices) textGroups.getOrNull(index) else null
                    val builder = player.trackSelectionParameters.buildUpon()
                    if (group == null) {
                        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    } else {
                        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0))
                    }
                    player.trackSelectionParameters = builder.build()
                    setMenuVisible(false)
                    runCatching { requestFocus.requestFocus() }
                },
                {
                    // Pauses first so the position written to the database and passed to the
                    // external player is the same one.
                    setMenuVisible(false)
                    player.pause()
                    val position = player.currentPosition
                    val duration = if (player.duration > 0L) player.duration else durationMs
                    CoroutineScope(Dispatchers.IO).launch {
                        watchProgressDao.saveProgress(
                            WatchProgressEntity(
                                mediaId = videoId,
                                title = title,
                                thumbnailPath = thumbnailUrl ?: "",
                                videoStreamUrl = url,
                                lastPositionMs = position,
                                totalDurationMs = duration,
                                chatId = chatId,
                                messageId = messageId,
                                fileId = fileId,
                                isSeries = isSeries,
                                topicId = topicId,
                                updatedAt = System.currentTimeMillis()
                            )
                        )
                    }
                    // Then the stream goes to the external player at the same position, and the
                    // screen is left.
                    openInExternalPlayer(context, url, title, position)
                    onBack()
                },
                {
                    setMenuVisible(false)
                    runCatching { requestFocus.requestFocus() }
                }
            )
        }

        // A local copy lets the null check smart-cast the delegated state.
        val currentError = errorMessage
        if (currentError != null) {
            // Unlike the menu path, this external hand-off saves no progress here; the dispose
            // effect runs when onBack leaves the screen.
            PlayerErrorOverlay(
                internalError,
                currentError,
                url,
                title,
                onBack,
                {
                    player.pause()
                    openInExternalPlayer(context, url, title, player.currentPosition)
                    onBack()
                }
            )
        }
    }
}

/**
 * Formats milliseconds as MM:SS, or H:MM:SS from one hour on; zero and negative values give
 * "00:00". For example, 65 000 gives "01:05" and 3 725 000 gives "1:02:05".
 */
fun formatTime(ms: Long): String {
    if (ms <= 0L) return "00:00"
    val totalSeconds = ms / 1000L
    val seconds = totalSeconds % 60L
    val minutes = totalSeconds / 60L % 60L
    val hours = totalSeconds / 3600L
    return if (hours > 0L) {
        // Hours are not zero-padded and are not wrapped, so 100 hours prints as "100:00:00".
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%02d:%02d", minutes, seconds)
    }
}
