/*
 * Plays one remote video full screen on a TV with ExoPlayer, driven by remote-control keys, and
 * saves a watch position for each source through WatchProgressDao. VideoPlayerScreen builds one
 * player per URL and polls it every 500 ms into Compose state. It routes key presses into an
 * accelerating debounced seek, a playback HUD, a track menu (PlayerMenuOverlay) or an exit path.
 * Player listener callbacks fill the track lists and raise PlayerErrorOverlay, which can hand the
 * stream to openInExternalPlayer. storeWatchProgress writes progress on a timer, at the end of
 * playback, before the next episode, before an external hand-off and on dispose.
 */
package com.melritix.flipegramtv.ui.player

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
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
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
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
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import com.melritix.flipegramtv.MainActivity
import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import com.melritix.flipegramtv.data.telemetry.PlaybackDiagnosticsTracker
import com.melritix.flipegramtv.ui.player.format.DolbyVisionBaseLayer
import com.melritix.flipegramtv.ui.theme.TevePurpleLight
import com.melritix.flipegramtv.ui.theme.TevePurplePrimary
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen error panel whose wording and buttons depend on keywords in the error text. The
 * checks are case-insensitive and run in priority order: unavailable, then storage, then codec. A
 * message containing both "404" and "decoder" therefore counts only as unavailable.
 */
@Composable
fun PlayerErrorOverlay(
    message: String,
    url: String,
    title: String,
    onRetry: () -> Unit,
    onOpenExternal: () -> Unit
) {
    val context = LocalContext.current
    // Only one of the two buttons carries this requester, so the initial focus lands on exactly
    // one of them.
    val focusRequester = remember { FocusRequester() }
    
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not yet attached to a composed node, so that
        // case is ignored.
        try { focusRequester.requestFocus() } catch (_: Exception) {}
    }

    // Mixes Spanish phrases with error codes and names; for example, any message containing
    // "file_reference_expired" or "404" is treated as unavailable.
    val isUnavailable = message.contains("disponible", ignoreCase = true) ||
                        message.contains("no encontrado", ignoreCase = true) ||
                        message.contains("eliminado", ignoreCase = true) ||
                        message.contains("404", ignoreCase = true) ||
                        message.contains("not found", ignoreCase = true) ||
                        message.contains("file_reference_expired", ignoreCase = true)

    // Storage keywords count only when no unavailable keyword matched, for example a bare
    // "ENOSPC".
    val isStorageError = !isUnavailable && (
                         message.contains("almacenamiento", ignoreCase = true) ||
                         message.contains("espacio", ignoreCase = true) ||
                         message.contains("ENOSPC", ignoreCase = true)
                         )

    // Decoder-related terms count only when neither earlier category matched, so each message
    // falls into at most one category.
    val isCodecError = !isUnavailable && !isStorageError && (
                       message.contains("NO_EXCEEDS_CAPABILITIES", ignoreCase = true) ||
                       message.contains("hevc", ignoreCase = true) ||
                       message.contains("MediaCodec", ignoreCase = true) ||
                       message.contains("decoder", ignoreCase = true)
                       )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.9f)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .padding(32.dp)
                .widthIn(max = 680.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = if (isStorageError) "💾" else "⚠️", 
                fontSize = 46.sp
            )
            Spacer(modifier = Modifier.height(14.dp))
            // Unavailable messages have no headline of their own and get the generic title, with
            // the raw message shown below it.
            Text(
                text = if (isStorageError) "Almacenamiento casi lleno en tu TV" 
                       else if (isCodecError) "Códec no soportado por este dispositivo" 
                       else "Error al reproducir vídeo",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(10.dp))
            // For codec errors a fixed explanation replaces the raw message; every other case
            // shows the message verbatim.
            Text(
                text = if (isCodecError) {
                    "Este archivo está en formato HEVC 10-bit (x265) o códec avanzado. El chip interno de esta TV no lo decodifica por hardware, pero puedes reproducirlo al instante con VLC o Just Player."
                } else message,
                color = Color(0xFFCCCCCC),
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp
            )
            Spacer(modifier = Modifier.height(28.dp))
            
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                // With a storage error the external-player button is left out and the second
                // button takes the initial-focus requester instead.
                if (!isStorageError) {
                    // Launches the external app first, then lets the caller save progress and
                    // leave the screen.
                    Button(
                        onClick = {
                            openInExternalPlayer(context, url, title)
                            onOpenExternal()
                        },
                        modifier = Modifier.focusRequester(focusRequester),
                        shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
                        colors = ButtonDefaults.colors(
                            containerColor = TevePurplePrimary,
                            contentColor = Color.White,
                            focusedContainerColor = TevePurpleLight,
                            focusedContentColor = Color.White
                        )
                    ) {
                        Text(
                            text = "Reproducir en VLC / Play",
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                
                // The label switches to "Cerrar" for storage errors, but the action is onRetry in
                // both cases; the caller decides what retry means.
                Button(
                    onClick = {
                        onRetry()
                    },
                    modifier = if (isStorageError) Modifier.focusRequester(focusRequester) else Modifier,
                    shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
                    colors = ButtonDefaults.colors(
                        containerColor = if (isStorageError) TevePurplePrimary else Color(0xFF333333),
                        contentColor = Color.White,
                        focusedContainerColor = if (isStorageError) TevePurpleLight else Color.White,
                        focusedContentColor = if (isStorageError) Color.White else Color.Black
                    )
                ) {
                    Text(
                        text = if (isStorageError) "Cerrar" else "Reintentar",
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Modal panel that lists audio and subtitle formats as horizontal rows of buttons. It reports
 * clicks as positions in the lists it was given, with -1 meaning subtitles off. The caller owns
 * the selection state and the effect of each choice.
 */
@Composable
fun PlayerMenuOverlay(
    title: String,
    audioTracks: List<Format>,
    selectedAudioIndex: Int,
    onSelectAudio: (Int, Format) -> Unit,
    subtitleTracks: List<Format>,
    selectedSubtitleIndex: Int,
    onSelectSubtitle: (Int) -> Unit,
    onOpenExternal: () -> Unit,
    onDismiss: () -> Unit
) {
    // One requester goes to whichever button should start focused: the first audio button, else
    // the subtitle Off button, else the full-width external button.
    val resumeFocusRequester = remember { FocusRequester() }
    // Back only closes the menu. This handler is composed after the screen's own handler, so it
    // receives Back first while the menu is shown.
    BackHandler(onBack = onDismiss)
    LaunchedEffect(Unit) {
        // Ignores the exception requestFocus throws when no node holds the requester yet.
        try { resumeFocusRequester.requestFocus() } catch (_: Exception) {}
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.85f)),
        contentAlignment = Alignment.Center
    ) {
        // Height is capped at 85% of the screen and the content scrolls, so long track lists never
        // hide the action buttons for good.
        Column(
            modifier = Modifier
                .widthIn(max = 680.dp)
                .fillMaxHeight(0.85f)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xF510121D))
                .border(1.dp, Color.White.copy(alpha = 0.15f), RoundedCornerShape(20.dp))
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text(
                        text = "⚙️ Audio y Subtítulos",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = title,
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color.White.copy(alpha = 0.08f))
                        .padding(horizontal = 10.dp, vertical = 5.dp)
                ) {
                    Text(
                        text = "Atrás para cerrar",
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            Spacer(modifier = Modifier.height(18.dp))

            // Audio Section
            Text(
                text = "🔊 Pistas de Audio (${audioTracks.size}):",
                color = Color(0xFF00E5FF),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.Start)
            )
            Spacer(modifier = Modifier.height(8.dp))
            // An empty audio list shows a single-track note instead of buttons, and the initial
            // focus then moves to the subtitle Off button.
            if (audioTracks.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                    items(audioTracks.size) { index ->
                        val format = audioTracks[index]
                        // A null language falls back to a 1-based label; for example, the third
                        // untagged track shows "Pista 3".
                        val trackName = format.language?.uppercase() ?: "Pista ${index + 1}"
                        val isSelected = (selectedAudioIndex == index)
                        // Only the first audio button takes the initial focus, whichever track is
                        // selected.
                        val btnModifier = if (index == 0) Modifier.focusRequester(resumeFocusRequester) else Modifier
                        Button(
                            onClick = { onSelectAudio(index, format) },
                            modifier = btnModifier,
                            shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
                            colors = ButtonDefaults.colors(
                                containerColor = if (isSelected) TevePurplePrimary else Color.White.copy(alpha = 0.05f),
                                contentColor = Color.White,
                                focusedContainerColor = if (isSelected) TevePurpleLight else Color.White,
                                focusedContentColor = if (isSelected) Color.White else Color.Black
                            )
                        ) {
                            Text(text = trackName, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            } else {
                Text(
                    text = "Pista de audio única detectada",
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 13.sp,
                    modifier = Modifier
                        .align(Alignment.Start)
                        .padding(vertical = 4.dp)
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Subtitle Section
            Text(
                text = "💬 Subtítulos (${subtitleTracks.size}):",
                color = Color(0xFFB388FF),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.Start)
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The Off button always comes first, so this row is never empty even with no subtitle
            // formats.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                // Subtítulos Desactivados
                item {
                    // -1 is the caller's marker for disabled text tracks.
                    val isOff = (selectedSubtitleIndex == -1)
                    // When audio buttons exist, the first audio button holds the initial focus and
                    // this one does not.
                    val btnModifier = if (audioTracks.isEmpty()) Modifier.focusRequester(resumeFocusRequester) else Modifier
                    Button(
                        onClick = { onSelectSubtitle(-1) },
                        modifier = btnModifier,
                        shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
                        colors = ButtonDefaults.colors(
                            containerColor = if (isOff) TevePurplePrimary else Color.White.copy(alpha = 0.05f),
                            contentColor = Color.White,
                            focusedContainerColor = if (isOff) TevePurpleLight else Color.White,
                            focusedContentColor = if (isOff) Color.White else Color.Black
                        )
                    ) {
                        Text(text = "Desactivar", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }

                // Subtítulos Disponibles
                items(subtitleTracks.size) { index ->
                    val format = subtitleTracks[index]
                    // A null language is shown as "ESP".
                    val langName = format.language?.uppercase() ?: "ESP"
                    // Numbers are added only when there is more than one subtitle. Two tracks
                    // tagged "spa" show "SPA 1" and "SPA 2"; a single one shows "SPA".
                    val displayName = if (subtitleTracks.size > 1) "$langName ${index + 1}" else langName
                    val isSelected = (selectedSubtitleIndex == index)
                    Button(
                        onClick = { onSelectSubtitle(index) },
                        shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
                        colors = ButtonDefaults.colors(
                            containerColor = if (isSelected) TevePurplePrimary else Color.White.copy(alpha = 0.05f),
                            contentColor = Color.White,
                            focusedContainerColor = if (isSelected) TevePurpleLight else Color.White,
                            focusedContentColor = if (isSelected) Color.White else Color.Black
                        )
                    ) {
                        Text(text = displayName, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            // The external-player button below gets the initial-focus requester only when both
            // track lists are empty.
            Spacer(modifier = Modifier.height(24.dp))

            // Action Buttons
            Button(
                onClick = onOpenExternal,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (audioTracks.isEmpty() && subtitleTracks.isEmpty()) Modifier.focusRequester(resumeFocusRequester) else Modifier),
                shape = ButtonDefaults.shape(RoundedCornerShape(12.dp)),
                colors = ButtonDefaults.colors(
                    containerColor = Color(0xFF222538),
                    contentColor = Color.White,
                    focusedContainerColor = TevePurpleLight,
                    focusedContentColor = Color.White
                ),
                border = ButtonDefaults.border(
                    border = Border(border = BorderStroke(1.dp, Color.White.copy(alpha = 0.15f))),
                    focusedBorder = Border(border = BorderStroke(2.dp, Color.White))
                )
            ) {
                Text(
                    text = "📺 Abrir en reproductor externo",
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(vertical = 4.dp)
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Same effect as Back: calls onDismiss.
            Button(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                shape = ButtonDefaults.shape(RoundedCornerShape(10.dp)),
                colors = ButtonDefaults.colors(
                    containerColor = Color.White.copy(alpha = 0.06f),
                    contentColor = Color.White.copy(alpha = 0.8f),
                    focusedContainerColor = Color.White,
                    focusedContentColor = Color.Black
                )
            ) {
                Text(text = "Cerrar Menú Avanzado", fontSize = 14.sp)
            }
        }
    }
}

/**
 * Full-screen player for one video; it owns the ExoPlayer instance and its lifetime, the
 * watch-progress writes and all remote-key handling. The player is released when the player-keyed
 * dispose block runs (leaving composition or a new videoUrl) or in performExit.
 */
@Composable
fun VideoPlayerScreen(
    videoUrl: String,
    title: String,
    sourceId: String,
    coverUrl: String,
    isSeries: Boolean,
    topicId: Int,
    chatId: Long,
    messageId: Long,
    fileId: Int,
    knownDurationMs: Long,
    nextEpisode: EpisodeItem?,
    onPlayNext: ((EpisodeItem) -> Unit)?,
    onBack: () -> Unit,
    onPlaybackError: ((String, String, String) -> Unit)?,
    onMenuVisibilityChanged: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current

    // Starts true and is cleared by the first state other than buffering; together with
    // !player.isPlaying it gates the loading spinner.
    var isBuffering by remember { mutableStateOf(true) }
    // Becomes non-null once the player reports an error. It then disables the key handling, hides
    // the HUD and shows the error overlay.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Short notice text at the bottom, cleared by triggerNotice's own timer.
    var noticeText by remember { mutableStateOf<String?>(null) }
    var showMenu by remember { mutableStateOf(false) }
    // Every menu open or close goes through here, so the parent always learns the new visibility.
    // The lambda is re-created only when the callback instance changes.
    val setMenuVisible: (Boolean) -> Unit = remember(onMenuVisibilityChanged) {
        { visible: Boolean ->
            showMenu = visible
            onMenuVisibilityChanged?.invoke(visible)
        }
    }
    // Created once for the screen; all writes go through storeWatchProgress.
    val dao = remember { WatchProgressDatabase.getDatabase(context).watchProgressDao() }
    var progressRestored by remember { mutableStateOf(false) }

    // Pistas para el menú de selección
    var audioTracks by remember { mutableStateOf<List<Format>>(emptyList()) }
    // Position in audioTracks as rebuilt by onTracksChanged; 0 before any tracks arrive.
    var selectedAudioIndex by remember { mutableStateOf(0) }
    var subtitleTracks by remember { mutableStateOf<List<Format>>(emptyList()) }
    // Position in subtitleTracks; -1 means subtitles off, and is also the value before any tracks
    // arrive.
    var selectedSubtitleIndex by remember { mutableStateOf(-1) }

    // Coroutines launched here are cancelled when the screen leaves composition, unlike the
    // separate IO scopes used for saving.
    val scope = rememberCoroutineScope()
    // Kept so that a new notice cancels the previous timer and gets its full 2.5 s.
    var noticeJob by remember { mutableStateOf<Job?>(null) }
    val rootFocusRequester = remember { FocusRequester() }
    
    // Saltos acumulativos: pulsaciones seguidas en la misma dirección aumentan el salto
    var seekPendingTarget by remember { mutableStateOf<Long?>(null) }
    // The pending debounced seek; each press cancels and replaces it.
    var seekJob by remember { mutableStateOf<Job?>(null) }
    // Presses counted in the current same-direction burst; this picks the step size.
    var seekRepeatCount by remember { mutableIntStateOf(0) }
    // Wall-clock time of the last press, compared against the 600 ms burst window.
    var lastSeekTime by remember { mutableLongStateOf(0L) }
    // +1 forward, -1 back, 0 before any seek.
    var lastSeekDirection by remember { mutableIntStateOf(0) }
    // Non-null while the seek indicator is shown; a press must find it set to extend a burst.
    var seekIndicatorDirection by remember { mutableStateOf<Int?>(null) }
    var lastDpadKeyCode by remember { mutableIntStateOf(android.view.KeyEvent.KEYCODE_UNKNOWN) }
    var pendingNoticeText by remember { mutableStateOf("") }
    // Position the current burst started from; the target is this plus accumulatedSeekOffset.
    var baseSeekPosition by remember { mutableLongStateOf(0L) }
    // Signed sum of the steps in the burst; for example, three forward presses give 10 000 + 10
    // 000 + 15 000 = 35 000.
    var accumulatedSeekOffset by remember { mutableLongStateOf(0L) }

    // Mirrors player.isPlaying through the 500 ms poll; starts true to match playWhenReady.
    var isPlaying by remember { mutableStateOf(true) }
    // Set on STATE_ENDED so the next-episode prompt can appear even when the remaining time is
    // unknown.
    var playbackEnded by remember(videoUrl) { mutableStateOf(false) }
    var currentPosition by remember(videoUrl) { mutableLongStateOf(0L) }
    // Starts from the caller's known duration and is replaced once the player reports a positive
    // one.
    var durationMs by remember(videoUrl) { mutableLongStateOf(knownDurationMs) }
    var showHud by remember { mutableStateOf(false) }
    // Any change restarts the HUD auto-hide timer below.
    var lastHudInteraction by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // True while any HUD button has focus; this holds off the auto-hide.
    var isHudFocused by remember { mutableStateOf(false) }
    val hudFocusRequester = remember { FocusRequester() }
    // Seconds left before the next episode plays automatically; reset to 10 each time the prompt
    // appears.
    var nextEpisodeCountdown by remember { mutableIntStateOf(10) }
    // Once true, the prompt stays hidden for this episode.
    var nextEpisodeDismissed by remember(videoUrl) { mutableStateOf(false) }
    val nextEpisodeFocusRequester = remember { FocusRequester() }

    // Oculta el HUD tras un rato sin interacción mientras se reproduce
    LaunchedEffect(showHud, isPlaying, lastHudInteraction, isHudFocused) {
        // The effect restarts whenever any key changes, so each showPlaybackHud call gives another
        // full 5 s. Pausing or focusing the HUD cancels the hide.
        if (showHud && isPlaying && !isHudFocused) {
            delay(5_000)
            showHud = false
        }
    }

    // An unknown duration yields Long.MAX_VALUE, so the remaining-time test cannot pass; a
    // position past the end clamps to 0.
    val remainingMs = remember(durationMs, currentPosition) {
        if (durationMs > 0L) (durationMs - currentPosition).coerceAtLeast(0L) else Long.MAX_VALUE
    }

    // The prompt needs a series, a next episode and a handler, no dismissal, and a video longer
    // than 30 s; it then shows in the last 15 s or after the end. Example: 2 700 000 ms duration
    // at 2 688 000 ms leaves 12 000 ms, so it shows. A 20 s clip never does.
    val showNextEpisodePrompt = remember(isSeries, nextEpisode, onPlayNext, remainingMs, playbackEnded, nextEpisodeDismissed, durationMs) {
        isSeries && nextEpisode != null && onPlayNext != null && !nextEpisodeDismissed &&
            durationMs > 30_000L && (remainingMs <= 15_000L || playbackEnded)
    }

    // Marks the current episode as fully watched (position equal to duration) before handing over;
    // returns at once when there is no next episode.
    fun proceedToNextEpisode() {
        val next = nextEpisode ?: return
        // Prefers the player's reported duration over the caller's.
        var finalDurationMs = knownDurationMs
        if (durationMs > 0L) {
            finalDurationMs = durationMs
        }
        // El episodio actual se marca como visto completo
        if (sourceId.isNotEmpty() && finalDurationMs > 0L) {
            // Runs on a new IO scope not tied to composition, so the write still completes after
            // onPlayNext navigates away.
            CoroutineScope(Dispatchers.IO).launch {
                storeWatchProgress(dao, sourceId, title, coverUrl, videoUrl, finalDurationMs, finalDurationMs,
                    isSeries, topicId, chatId, messageId, fileId)
            }
        }
        // With onPlayNext null, the episode is still marked watched but nothing is played.
        onPlayNext?.invoke(next)
    }

    // Showing the HUD also refreshes the interaction time, which restarts its 5 s auto-hide.
    fun showPlaybackHud() {
        showHud = true
        lastHudInteraction = System.currentTimeMillis()
    }

    // Each notice lives 2.5 s; a later notice cancels the earlier timer so its text is not cleared
    // early.
    fun triggerNotice(message: String) {
        noticeJob?.cancel()
        noticeText = message
        noticeJob = scope.launch {
            delay(2_500)
            noticeText = null
        }
    }

    // Runs a 10 s countdown each time the prompt turns on. If the prompt turns off before the
    // count ends (Back, Cancel, or a backward seek out of the last 15 s), the key change cancels
    // this coroutine before proceedToNextEpisode.
    LaunchedEffect(showNextEpisodePrompt) {
        if (showNextEpisodePrompt) {
            nextEpisodeCountdown = 10
            // Short wait so the animated prompt's button exists before focus is requested.
            delay(150)
            try { nextEpisodeFocusRequester.requestFocus() } catch (_: Exception) {}
            while (nextEpisodeCountdown > 0) {
                delay(1_000)
                nextEpisodeCountdown--
            }
            // Reached only when the countdown runs out without being interrupted.
            proceedToNextEpisode()
        }
    }

    // Built anew for each videoUrl, like the player below: a selector serves a single player, and
    // releasing the previous player releases its selector. It limits audio to two channels,
    // prefers Spanish language tags for audio and text, and also accepts text tracks with no
    // language.
    val trackSelector = remember(videoUrl) {
        DefaultTrackSelector(context).apply {
            setParameters(buildUponParameters()
                .setMaxAudioChannelCount(2)
                .setPreferredAudioLanguages("spa", "es", "esp", "es-ES", "es-419")
                .setPreferredTextLanguages("spa", "es")
                .setSelectUndeterminedTextLanguage(true))
        }
    }

    // Rebuilt whenever videoUrl changes; the player-keyed DisposableEffect then releases the
    // previous one.
    val player = remember(videoUrl) {
        // El tamaño del buffer se ajusta a la memoria disponible del dispositivo
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // Without an ActivityManager the memory class defaults to 192, which does not count as low
        // RAM.
        val memClass = activityManager?.memoryClass ?: 192
        // Low RAM means the system flag is set or the memory class is under 192 MB.
        val finalLowRam = activityManager?.isLowRamDevice == true || memClass < 192
        // The byte target scales with the memory class: low RAM 32 MB, 384 or more 128 MB, 256 or
        // more 96 MB, otherwise 48 MB. For example, memClass 256 gives 96 MB and memClass 128
        // gives 32 MB. Time thresholds take priority over the size target. The back buffer keeps 3
        // s or 10 s, retained from the keyframe.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                20_000,   // buffer mínimo
                60_000,   // buffer máximo
                1_000,    // buffer necesario para arrancar
                16_000    // buffer necesario tras un rebuffer
            )
            .setTargetBufferBytes(
                if      (finalLowRam) 32 * 1024 * 1024
                else if (memClass >= 384) 128 * 1024 * 1024
                else if (memClass >= 256) 96 * 1024 * 1024
                else 48 * 1024 * 1024
            )
            .setBackBuffer(
                if (finalLowRam) 3_000 else 10_000,
                true
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // Long timeouts (60 s to connect, 120 s to read) tolerate a slow source, and redirects
        // between http and https are followed.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(60000)
            .setReadTimeoutMs(120000)
            .setAllowCrossProtocolRedirects(true)
        // DefaultDataSource sends http(s) through httpFactory and handles other URI schemes
        // itself.
        val dataSourceFactory = DefaultDataSource.Factory(context, httpFactory)
        // DolbyVisionBaseLayer serves as the extractors factory for the progressive source; it wraps
        // the default extractors.
        val extractorsFactory = DolbyVisionBaseLayer(context, DefaultExtractorsFactory())

        // Forzar MimeType según extensión del archivo para contenedores que ExoPlayer no reconoce
        val mimeType = when {
            // Uses contains, not endsWith, so the first listed extension found anywhere in the URL
            // wins; a URL holding both ".avi" and ".mkv" is tagged AVI. URLs with no match get no
            // MIME type and rely on the extractors' own detection.
            videoUrl.contains(".avi", ignoreCase = true) -> "video/x-msvideo"
            videoUrl.contains(".mkv", ignoreCase = true) -> "video/x-matroska"
            videoUrl.contains(".mp4", ignoreCase = true) || videoUrl.contains(".m4v", ignoreCase = true) -> "video/mp4"
            videoUrl.contains(".webm", ignoreCase = true) -> "video/webm"
            // ".m2ts" needs its own test because it does not contain the substring ".ts".
            videoUrl.contains(".ts", ignoreCase = true) || videoUrl.contains(".m2ts", ignoreCase = true) -> "video/mp2t"
            videoUrl.contains(".flv", ignoreCase = true) -> "video/x-flv"
            else -> null
        }

        // The MIME type is set only when one was matched; otherwise the builder keeps its default.
        val mediaItemBuilder = MediaItem.Builder().setUri(videoUrl)
        if (mimeType != null) {
            mediaItemBuilder.setMimeType(mimeType)
        }
        val mediaItem = mediaItemBuilder.build()

        // The URL is always loaded as a single progressive file through the data source and
        // extractors above.
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
            .createMediaSource(mediaItem)

        // Extension renderers are preferred over platform decoders, the next decoder is tried if
        // one fails to initialise, and asynchronous MediaCodec queueing is turned off.
        val renderersFactory = object : DefaultRenderersFactory(context) {}.apply {
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            setEnableDecoderFallback(true)
            forceDisableMediaCodecAsynchronousQueueing()
        }

        // Movie content with handleAudioFocus true lets the player react when another app takes
        // audio focus.
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .setUsage(C.USAGE_MEDIA)
            .build()

        // CLOSEST_SYNC makes every seek land on the nearest key frame, giving up precision for
        // speed.
        ExoPlayer.Builder(context, renderersFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setSeekParameters(SeekParameters.CLOSEST_SYNC)
            .setAudioAttributes(audioAttributes, /* handleAudioFocus = */ true)
            .build().apply {
                volume = 1f

                // Applies the two-channel audio cap on the player-level parameters as well.
                val trackParams = trackSelectionParameters.buildUpon()
                    .setMaxAudioChannelCount(2)
                    .build()
                trackSelectionParameters = trackParams

                // Preparation and autoplay start as soon as the player is built, before the
                // PlayerView is attached.
                setMediaSource(mediaSource)
                prepare()
                playWhenReady = true

                // Inside the anonymous listener, this refers to the listener, so the player is
                // captured under a separate name.
                val exoPlayer = this
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // Every state other than buffering clears the flag, including idle after
                        // an error.
                        isBuffering = playbackState == Player.STATE_BUFFERING
                        if (playbackState == Player.STATE_ENDED) {
                            playbackEnded = true
                            // Falls back to knownDurationMs when the player has no duration.
                            val finalDuration = if (exoPlayer.duration > 0L) exoPlayer.duration else knownDurationMs
                            // The stored position equals the duration, which marks the item
                            // complete.
                            CoroutineScope(Dispatchers.IO).launch {
                                storeWatchProgress(dao, sourceId, title, coverUrl, videoUrl, finalDuration, finalDuration,
                                    isSeries, topicId, chatId, messageId, fileId)
                            }
                        }
                    }

                    // Flattens all track groups, in group order, into one audio list and one text
                    // list. The stored index is the list position of the last selected track
                    // found, or 0 for audio and -1 for text when none is selected. Example: groups
                    // [audio en, audio es*] and [text es*] give audio index 1 and subtitle index
                    // 0.
                    override fun onTracksChanged(tracks: Tracks) {
                        val audio = mutableListOf<Format>()
                        var audioSelected = 0
                        val subtitles = mutableListOf<Format>()
                        var subtitleSelected = -1
                        for (group in tracks.groups) {
                            for (trackIndex in 0 until group.length) {
                                val format = group.getTrackFormat(trackIndex)
                                when (group.type) {
                                    C.TRACK_TYPE_AUDIO -> {
                                        if (group.isTrackSelected(trackIndex)) audioSelected = audio.size
                                        audio.add(format)
                                    }
                                    C.TRACK_TYPE_TEXT -> {
                                        if (group.isTrackSelected(trackIndex)) subtitleSelected = subtitles.size
                                        subtitles.add(format)
                                    }
                                }
                            }
                        }
                        // New lists replace the menu's content in full on every track change.
                        audioTracks = audio
                        selectedAudioIndex = audioSelected
                        subtitleTracks = subtitles
                        selectedSubtitleIndex = subtitleSelected
                    }

                    // Records the error for the overlay and passes url, title and message on to
                    // the caller.
                    override fun onPlayerError(error: PlaybackException) {
                        // The code name goes first so the overlay's keyword checks can match it; a
                        // null message leaves only the code name followed by ": ".
                        val message = "${error.errorCodeName}: ${error.message ?: ""}"
                        isBuffering = false
                        errorMessage = message
                        // The classified failure is kept as the last diagnostics report.
                        PlaybackDiagnosticsTracker.recordError(context, title, videoUrl, "V1 (Descarga Progresiva)", 8080,
                            exoPlayer.currentPosition, if (exoPlayer.duration > 0L) exoPlayer.duration else knownDurationMs,
                            error, PlaybackErrorClassifier.classify(error, title))
                        onPlaybackError?.invoke(videoUrl, title, message)
                    }
                })
            }
    }

    // Stops performExit from running twice on repeated Back presses.
    var isExiting by remember { mutableStateOf(false) }

    // Reports the menu as closed when the screen leaves composition, so the parent is not left
    // thinking it is open.
    DisposableEffect(Unit) {
        onDispose {
            setMenuVisible(false)
        }
    }

    // Stops playback, cancels the file's download in the background, navigates back and then
    // releases the player; every step ignores its own exceptions.
    fun performExit() {
        if (!isExiting) {
            isExiting = true
            try {
                player.playWhenReady = false
                player.stop()
            } catch (_: Exception) {}
            // The application context outlives this screen, so the background cancel uses it.
            val applicationContext = context.applicationContext
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    TelegramClientManager.getInstance(applicationContext).cancelDownload(fileId)
                } catch (_: Exception) {}
            }
            // onBack runs before release; the dispose block later also saves progress and calls
            // release.
            onBack()
            try {
                player.release()
            } catch (_: Exception) {}
        }
    }

    fun performDebouncedSeek(forward: Boolean) {
        // Upper bound for the target: the player's duration, else the known duration, else
        // effectively unbounded.
        val maxPosition = if (player.duration > 0L) player.duration else if (knownDurationMs > 0L) knownDurationMs else Long.MAX_VALUE
        val now = System.currentTimeMillis()
        val direction = if (forward) 1 else -1
        // A press extends the burst only if it goes the same way, comes within 600 ms of the last
        // press and the indicator is still on; otherwise a new burst starts.
        if (direction == lastSeekDirection && now - lastSeekTime < 600L && seekIndicatorDirection != null) {
            seekRepeatCount++
        } else {
            seekRepeatCount = 1
            lastSeekDirection = direction
            // A new burst starts from any target still pending, so reversing direction mid-burst
            // continues from the shown position rather than the player's.
            baseSeekPosition = seekPendingTarget ?: player.currentPosition
            accumulatedSeekOffset = 0L
        }
        lastSeekTime = now
        // Presses 1–2 step 10 s, presses 3–5 step 15 s, presses 6–10 step 30 s, and later presses
        // step 60 s.
        val step = when {
            seekRepeatCount > 10 -> 60_000L
            seekRepeatCount > 5 -> 30_000L
            seekRepeatCount > 2 -> 15_000L
            else -> 10_000L
        }
        accumulatedSeekOffset += direction * step
        // Example: from 100 000 ms, three quick forward presses give offsets 10 000, 20 000 and 35
        // 000, for a target of 135 000. A rewind from 5 000 ms clamps to 0.
        seekPendingTarget = (baseSeekPosition + accumulatedSeekOffset).coerceIn(0L, maxPosition)
        seekIndicatorDirection = direction
        // Each press restarts a 700 ms debounce, so the player seeks only to the last target.
        seekJob?.cancel()
        seekJob = scope.launch {
            delay(700)
            seekPendingTarget?.let { player.seekTo(it) }
            seekRepeatCount = 0
            // The indicator and pending target stay 500 ms longer, so the overlay and HUD keep
            // showing the new position until the poll catches up.
            delay(500)
            seekIndicatorDirection = null
            seekPendingTarget = null
        }
    }

    // Back is handled in priority order: close the menu, dismiss the next-episode prompt, hide the
    // HUD and refocus the root, otherwise exit.
    BackHandler {
        when {
            showMenu -> setMenuVisible(false)
            showNextEpisodePrompt -> nextEpisodeDismissed = true
            showHud -> {
                showHud = false
                try { rootFocusRequester.requestFocus() } catch (_: Exception) {}
            }
            else -> performExit()
        }
    }

    // Reanudar desde la posición guardada
    LaunchedEffect(player, sourceId) {
        // Restores the saved position for this source once per player. A database failure is
        // treated as no saved entry.
        if (sourceId.isNotEmpty()) {
            val saved = withContext(Dispatchers.IO) {
                try { dao.getProgress(sourceId) } catch (_: Exception) { null }
            }
            // Saved positions of 5 s or less are ignored, so playback starts from the beginning.
            if (saved != null && saved.lastPositionMs > 5_000L) {
                player.seekTo(saved.lastPositionMs)
                triggerNotice("⏯ Reanudando desde ${formatPlaybackTime(saved.lastPositionMs)}")
            }
        }
        progressRestored = true
    }

    // Guardado periódico del progreso
    LaunchedEffect(player, sourceId) {
        // Every 10 s, and only while the player is actually playing, writes the current position;
        // paused or buffering periods are skipped. The loop ends only when the effect is
        // cancelled.
        while (true) {
            delay(10_000)
            if (player.isPlaying) {
                val position = player.currentPosition
                val duration = if (player.duration > 0L) player.duration else knownDurationMs
                withContext(Dispatchers.IO) {
                    storeWatchProgress(dao, sourceId, title, coverUrl, videoUrl, position, duration,
                        isSeries, topicId, chatId, messageId, fileId)
                }
            }
        }
    }

    // Keeps the screen on while a player exists; the flag is skipped when the context is not an
    // Activity.
    val activity = context as? Activity
    DisposableEffect(player) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // On dispose or player change: clear the flag, cancel any pending seek, and save the last
        // position. If the player throws, the save falls back to 0 or knownDurationMs. The player
        // is released only after position and duration have been read.
        onDispose {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            seekJob?.cancel()
            val position = try { player.currentPosition } catch (_: Exception) { 0L }
            val duration = try {
                if (player.duration > 0L) player.duration else knownDurationMs
            } catch (_: Exception) { knownDurationMs }
            CoroutineScope(Dispatchers.IO).launch {
                storeWatchProgress(dao, sourceId, title, coverUrl, videoUrl, position, duration,
                    isSeries, topicId, chatId, messageId, fileId)
            }
            try { player.release() } catch (_: Exception) {}
        }
    }

    LaunchedEffect(Unit) {
        // Initial focus goes to the root so remote keys reach the preview handler.
        try { rootFocusRequester.requestFocus() } catch (_: Exception) {}
    }

    // Restauramos el foco al reproductor cuando se cierra el menú
    LaunchedEffect(showMenu) {
        // The 100 ms wait lets the menu leave composition before focus returns to the root; this
        // also runs on first composition.
        if (!showMenu) {
            delay(100)
            try { rootFocusRequester.requestFocus() } catch (_: Exception) {}
        }
    }

    // Polls the player every 500 ms into Compose state; durationMs keeps its last positive value
    // while the player reports none.
    LaunchedEffect(player) {
        while (true) {
            currentPosition = player.currentPosition
            if (player.duration > 0L) {
                durationMs = player.duration
            }
            isPlaying = player.isPlaying
            delay(500)
        }
    }

    // Root surface that holds focus and intercepts remote keys before its children see them.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocusRequester) // Foco principal para capturar teclas del control remoto
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown || errorMessage != null || showMenu || showNextEpisodePrompt) {
                    // Key-ups, and every key while an error, the menu or the next-episode prompt
                    // is shown, pass through untouched so those overlays handle them.
                    false
                } else {
                    when (event.nativeKeyEvent.keyCode) {
                        // The Menu key opens the track menu.
                        android.view.KeyEvent.KEYCODE_MENU -> {
                            setMenuVisible(true)
                            true
                        }
                        // The media seek keys always seek, even with the HUD visible.
                        android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                            performDebouncedSeek(true)
                            true
                        }
                        android.view.KeyEvent.KEYCODE_MEDIA_REWIND -> {
                            performDebouncedSeek(false)
                            true
                        }
                        // Toggles from the player's live state rather than the polled isPlaying,
                        // then shows the HUD.
                        android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                            try {
                                if (player.isPlaying) {
                                    player.playWhenReady = false
                                    player.pause()
                                } else {
                                    player.playWhenReady = true
                                    player.play()
                                }
                            } catch (_: Exception) { /* ignore */ }
                            showPlaybackHud()
                            true
                        }
                        android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // With the HUD up, left and right only refresh the hide timer and
                            // return false so focus moves between HUD buttons; otherwise they
                            // seek.
                            if (showHud) {
                                showPlaybackHud()
                                false
                            } else {
                                performDebouncedSeek(true)
                                true
                            }
                        }
                        android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                            if (showHud) {
                                showPlaybackHud()
                                false
                            } else {
                                performDebouncedSeek(false)
                                true
                            }
                        }
                        // Center, Enter, Up and Down open the HUD and consume the key; once it is
                        // open they refresh the timer and pass through to the focused button.
                        android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                        android.view.KeyEvent.KEYCODE_ENTER,
                        android.view.KeyEvent.KEYCODE_DPAD_UP,
                        android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                            if (showHud) {
                                showPlaybackHud()
                                false
                            } else {
                                showPlaybackHud()
                                // Delayed so the HUD content exists before focus is requested.
                                scope.launch {
                                    delay(100)
                                    try { hudFocusRequester.requestFocus() } catch (_: Exception) {}
                                }
                                true
                            }
                        }
                        else -> false
                    }
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // PlayerView only renders the video; its controller is off because all controls are
        // Compose overlays.
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    this.player = player
                    useController = false
                }
            },
            // A new videoUrl's player replaces the released one in the view.
            update = { it.player = player },
            modifier = Modifier.fillMaxSize()
        )

        // Receives whether a seek burst is active, its direction (0 when idle), the accumulated
        // offset, the base position and the pending target, or the live position when none is
        // pending.
        TeveFlipeSideSeekOverlay(
            seekIndicatorDirection != null,
            seekIndicatorDirection ?: 0,
            accumulatedSeekOffset,
            baseSeekPosition,
            seekPendingTarget ?: player.currentPosition
        )

        // ── Avisos breves ──
        AnimatedVisibility(
            visible = noticeText != null && seekIndicatorDirection == null,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 110.dp),
            enter = fadeIn(animationSpec = tween(150)),
            exit = fadeOut(animationSpec = tween(250))
        ) {
            // Notices stay hidden while the seek indicator shows, so the two never overlap.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.Black.copy(alpha = 0.75f))
                    .padding(horizontal = 20.dp, vertical = 10.dp)
            ) {
                Text(text = noticeText ?: "", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        // ── HUD de reproducción ──
        AnimatedVisibility(
            visible = showHud && errorMessage == null,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(animationSpec = tween(200)),
            exit = fadeOut(animationSpec = tween(300))
        ) {
            // Each time the HUD appears, focus goes to its play/pause button shortly after the
            // enter animation starts.
            LaunchedEffect(Unit) {
                delay(100)
                try { hudFocusRequester.requestFocus() } catch (_: Exception) {}
            }
            // While a seek is pending, the HUD shows the target instead of the player's position.
            val shownPosition = seekPendingTarget ?: currentPosition
            // Focus anywhere inside the HUD sets isHudFocused, which holds off the auto-hide.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))
                        )
                    )
                    .padding(horizontal = 48.dp, vertical = 28.dp)
                    .onFocusChanged { isHudFocused = it.hasFocus }
            ) {
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(10.dp))
                // The fraction is clamped to 0..1; for example, 1 350 000 of 2 700 000 ms fills
                // half the bar. An unknown duration shows an empty bar.
                val progress = if (durationMs > 0L) (shownPosition.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color.White.copy(alpha = 0.2f))
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress)
                            .fillMaxHeight()
                            .background(TevePurplePrimary)
                    )
                }
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(text = formatPlaybackTime(shownPosition), color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
                    // An unknown duration of 0 renders as 00:00.
                    Text(text = formatPlaybackTime(durationMs), color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
                }
                Spacer(modifier = Modifier.height(14.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Goes through the same accelerating debounce as the remote keys, so quick
                    // repeated clicks grow past 10 s.
                    Button(onClick = {
                        performDebouncedSeek(false)
                        showPlaybackHud()
                    }) {
                        Text(text = "⏪ 10s")
                    }
                    // Holds hudFocusRequester, so this is the button focused when the HUD opens.
                    Button(
                        onClick = {
                            try {
                                if (player.isPlaying) player.pause() else player.play()
                            } catch (_: Exception) { /* ignore */ }
                            showPlaybackHud()
                        },
                        modifier = Modifier.focusRequester(hudFocusRequester)
                    ) {
                        Text(text = if (isPlaying) "⏸ Pausa" else "▶ Reproducir")
                    }
                    Button(onClick = {
                        performDebouncedSeek(true)
                        showPlaybackHud()
                    }) {
                        Text(text = "10s ⏩")
                    }
                    // Shown under the same conditions the countdown needs, apart from the timing.
                    if (isSeries && nextEpisode != null && onPlayNext != null) {
                        Button(onClick = { proceedToNextEpisode() }) {
                            Text(text = "Siguiente episodio ⏭")
                        }
                    }
                }
            }
        }

        // ── Indicador de carga central ──
        if (isBuffering && !player.isPlaying && errorMessage == null) {
            // The spinner shows only while buffering, not playing and without an error; the
            // transition restarts each time this block re-enters composition.
            val infiniteTransition = rememberInfiniteTransition(label = "buffering_spin")
            val rotation by infiniteTransition.animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 1000, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart
                ),
                label = "rotation"
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Canvas(modifier = Modifier.size(54.dp)) {
                        rotate(rotation) {
                            // A 270° arc that rotates one full turn per second.
                            drawArc(
                                color = TevePurplePrimary,
                                startAngle = 0f,
                                sweepAngle = 270f,
                                useCenter = false,
                                style = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round)
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "Cargando vídeo desde Telegram...",
                        color = Color.White,
                        fontSize = 18.sp
                    )
                }
            }
        }

        // ── Menú de selección de pistas ──
        if (showMenu) {
            // Track choices are applied by rewriting the player's selection parameters: the
            // preferred language, and an override that plays the clicked track itself, as tracks
            // may share a language or have none. The index is stored at once so the menu reflects
            // the choice before onTracksChanged reports the result.
            PlayerMenuOverlay(
                title = title,
                audioTracks = audioTracks,
                selectedAudioIndex = selectedAudioIndex,
                onSelectAudio = { index, format ->
                    selectedAudioIndex = index
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                        .setPreferredAudioLanguage(format.language)
                        .apply { flatTrackOverride(player.currentTracks, C.TRACK_TYPE_AUDIO, index)?.let { setOverrideForType(it) } }
                        .build()
                    triggerNotice("🔊 Audio: ${format.language?.uppercase() ?: "Pista ${index + 1}"}")
                    setMenuVisible(false)
                },
                subtitleTracks = subtitleTracks,
                selectedSubtitleIndex = selectedSubtitleIndex,
                onSelectSubtitle = { index ->
                    selectedSubtitleIndex = index
                    val builder = player.trackSelectionParameters.buildUpon()
                    if (index < 0) {
                        // Off disables the whole text track type.
                        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        triggerNotice("💬 Subtítulos desactivados")
                    } else {
                        // getOrNull tolerates an index left stale by a track change; a null format
                        // clears the preferred language while still re-enabling text.
                        val format = subtitleTracks.getOrNull(index)
                        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .setPreferredTextLanguage(format?.language)
                            .apply { flatTrackOverride(player.currentTracks, C.TRACK_TYPE_TEXT, index)?.let { setOverrideForType(it) } }
                        // Untagged subtitles are announced as "ON".
                        triggerNotice("💬 Subtítulos: ${format?.language?.uppercase() ?: "ON"}")
                    }
                    player.trackSelectionParameters = builder.build()
                    setMenuVisible(false)
                },
                onOpenExternal = {
                    setMenuVisible(false)
                    val position = player.currentPosition
                    val duration = if (player.duration > 0L) player.duration else knownDurationMs
                    CoroutineScope(Dispatchers.IO).launch {
                        // Saves the position, passes the same position to the external player,
                        // then leaves this screen.
                        storeWatchProgress(dao, sourceId, title, coverUrl, videoUrl, position, duration,
                            isSeries, topicId, chatId, messageId, fileId)
                    }
                    openInExternalPlayer(context, videoUrl, title, position)
                    onBack()
                },
                onDismiss = {
                    setMenuVisible(false)
                }
            )
        }

        // ── Overlay de Error ──
        errorMessage?.let { msg ->
            PlayerErrorOverlay(
                message = msg,
                url = videoUrl,
                title = title,
                onRetry = onBack,
                onOpenExternal = {
                    val position = player.currentPosition
                    val duration = if (player.duration > 0L) player.duration else knownDurationMs
                    CoroutineScope(Dispatchers.IO).launch {
                        // The overlay's button has already started the external app, with no
                        // resume position; this path only saves progress, stops the player and
                        // leaves.
                        storeWatchProgress(dao, sourceId, title, coverUrl, videoUrl, position, duration,
                            isSeries, topicId, chatId, messageId, fileId)
                    }
                    try { player.stop() } catch (_: Exception) {}
                    onBack()
                }
            )
        }

        // ── Aviso de siguiente episodio ──
        AnimatedVisibility(
            visible = showNextEpisodePrompt,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 48.dp, bottom = 48.dp),
            enter = fadeIn(animationSpec = tween(250)) + scaleIn(animationSpec = tween(250)),
            exit = fadeOut(animationSpec = tween(200)) + scaleOut(animationSpec = tween(200))
        ) {
            // Bottom-right card with the live countdown and two choices.
            Column(
                modifier = Modifier
                    .widthIn(max = 360.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.Black.copy(alpha = 0.85f))
                    .border(1.dp, Color.White.copy(alpha = 0.15f), RoundedCornerShape(16.dp))
                    .padding(20.dp)
            ) {
                // The text updates each second from nextEpisodeCountdown.
                Text(
                    text = "Siguiente episodio en $nextEpisodeCountdown s",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The countdown effect focuses this button, so OK on the remote plays the next
                    // episode at once.
                    Button(
                        onClick = { proceedToNextEpisode() },
                        modifier = Modifier.focusRequester(nextEpisodeFocusRequester),
                        colors = ButtonDefaults.colors(
                            containerColor = TevePurplePrimary,
                            contentColor = Color.White,
                            focusedContainerColor = TevePurpleLight,
                            focusedContentColor = Color.White
                        )
                    ) {
                        Text(text = "▶ Ver ahora", fontWeight = FontWeight.Bold)
                    }
                    // Cancel dismisses the prompt for this episode and returns focus to the root
                    // for key handling.
                    Button(onClick = {
                        nextEpisodeDismissed = true
                        try { rootFocusRequester.requestFocus() } catch (_: Exception) {}
                    }) {
                        Text(text = "Cancelar")
                    }
                }
            }
        }
    }
}

/**
 * Writes one WatchProgressEntity through dao.saveProgress, stamped with the current time; any
 * database exception is swallowed.
 */
private suspend fun storeWatchProgress(
    dao: WatchProgressDao,
    sourceId: String,
    title: String,
    coverUrl: String,
    videoUrl: String,
    positionMs: Long,
    durationMs: Long,
    isSeries: Boolean,
    topicId: Int,
    chatId: Long,
    messageId: Long,
    fileId: Int
) {
    // Writes nothing without a source id. A position of zero or less, such as an exit before
    // playback started, is also skipped, so it never replaces a saved one.
    if (sourceId.isEmpty() || positionMs <= 0L) return
    try {
        dao.saveProgress(
            WatchProgressEntity(
                mediaId = sourceId,
                title = title,
                videoStreamUrl = videoUrl,
                thumbnailPath = coverUrl,
                lastPositionMs = positionMs,
                totalDurationMs = durationMs,
                isSeries = isSeries,
                topicId = topicId,
                chatId = chatId,
                messageId = messageId,
                fileId = fileId,
                updatedAt = System.currentTimeMillis()
            )
        )
    } catch (_: Exception) {
        // Ignorar fallos de la base de datos
    }
}

/**
 * The override that plays the track at [index] of the flat list of [type] that onTracksChanged
 * builds (groups in order, tracks in order), or null when [tracks] no longer hold that position.
 * For example, audio groups of one and two tracks give index 2 as the second group's second track.
 */
private fun flatTrackOverride(tracks: Tracks, type: Int, index: Int): TrackSelectionOverride? {
    var position = index
    for (group in tracks.groups.filter { it.type == type }) {
        if (position < group.length) return TrackSelectionOverride(group.mediaTrackGroup, position)
        position -= group.length
    }
    return null
}

/**
 * Formats milliseconds as H:MM:SS from one hour up, else as MM:SS; for example, 3 725 000 gives
 * 1:02:05 and 65 000 gives 01:05.
 */
private fun formatPlaybackTime(ms: Long): String {
    // Integer division drops partial seconds; negative values clamp to zero.
    val totalSeconds = (ms / 1000L).coerceAtLeast(0L)
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
        String.format("%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format("%02d:%02d", minutes, seconds)
    }
}

/**
 * Hands the video to an external app. It turns internal URL schemes into a stream URL on the local
 * HTTP proxy and picks a package from the saved preference or the installed supported players. It
 * then starts ACTION_VIEW with title and resume extras, with VLC as the fallback.
 */
fun openInExternalPlayer(context: Context, url: String, title: String, startPositionMs: Long = 0L) {
    // The launch is recorded first, keyed by title, before any intent is sent.
    MainActivity.markExternalPlayerLaunched(context, title)

    // Los esquemas internos de TDLib se sirven a través del proxy HTTP local
    val playableUrl = when {
        url.startsWith("tdfile://") -> {
            val fileId = url.removePrefix("tdfile://").substringBefore('?').toIntOrNull() ?: 0
            "http://127.0.0.1:8081/stream?file_id=$fileId&size=0&name=" + URLEncoder.encode(title, "UTF-8")
        }
        url.startsWith("tdjoin://") -> {
            // Only the manifest_id query parameter is forwarded, and it is sent empty when absent.
            // The URL-encoded title goes along as the stream name.
            val manifestId = Uri.parse(url).getQueryParameter("manifest_id") ?: ""
            "http://127.0.0.1:8081/stream_multipart?manifest_id=$manifestId&name=" + URLEncoder.encode(title, "UTF-8")
        }
        else -> url
    }
    val uri = Uri.parse(playableUrl)

    // The preference defaults to always_ask, and any unknown value also takes the automatic
    // choice.
    val prefs = context.getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE)
    val preferredPlayer = prefs.getString("pref_external_player", "always_ask") ?: "always_ask"
    val packageName = when (preferredPlayer) {
        "vlc" -> "org.videolan.vlc"
        "nova" -> "org.courville.nova"
        "mx_player" -> "com.mxtech.videoplayer.ad"
        "just_player" -> "com.brouken.player"
        else -> {
            // Sin preferencia: VLC, luego Just Player, luego el primero instalado
            val packageManager = context.packageManager
            // A supported player counts as installed if getPackageInfo succeeds, or if it throws
            // but a launch intent still resolves.
            val installed = ExternalPlayerManager.SUPPORTED_PLAYERS.filter { info ->
                try {
                    packageManager.getPackageInfo(info.packageName, 0)
                    true
                } catch (_: Exception) {
                    packageManager.getLaunchIntentForPackage(info.packageName) != null
                }
            }
            // Picks by a fixed order of ids, then the first installed entry, then a hard-coded
            // package even when nothing is installed; in that case the chooser fallback below
            // takes over when the launch fails.
            installed.firstOrNull { it.id == "vlc" }?.packageName
                ?: installed.firstOrNull { it.id == "just_player" }?.packageName
                ?: installed.firstOrNull()?.packageName
                ?: "org.videolan.vlc"
        }
    }

    // A video MIME wildcard plus an explicit package targets a single app; the title goes under
    // two extra keys.
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "video/*")
        setPackage(packageName)
        putExtra("title", title)
        putExtra("displayName", title)
        // A positive position is sent along with from_start false; otherwise only from_start true
        // is set.
        if (startPositionMs > 0L) {
            putExtra("position", startPositionMs)
            putExtra("from_start", false)
        } else {
            putExtra("from_start", true)
        }
        // NEW_TASK is required because the context may not be an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    // If the targeted package cannot be launched, VLC is tried with the same stream; when nothing
    // starts, the hand-off marks are cleared again and the user is told to install a player.
    ExternalPlayerLaunchLambda(context, intent, packageName, uri, title, startPositionMs).invoke()
}
