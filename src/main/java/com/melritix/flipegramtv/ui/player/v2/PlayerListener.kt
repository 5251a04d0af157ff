/*
 * Turns ExoPlayer callbacks into Compose state that the player UI reads, and adds rebuffer logs
 * and startup and error telemetry. Playback state drives the buffering flags, the buffered-ahead
 * seconds and the ended flag; errors are classified and recorded; track changes rebuild the audio
 * and subtitle option lists. bufferingStartNs is shared with the owner: entering BUFFERING stamps
 * it, and the next READY reads it and zeroes it to time the stall. isSeekBuffering, which
 * handleDpadSeek can set, is cleared here by playback starting, by READY or ENDED, by the first
 * frame and by errors.
 */
package com.melritix.flipegramtv.ui.player.v2

import android.os.StatFs
import android.util.Log

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

import com.melritix.flipegramtv.data.telemetry.PlaybackDiagnosticsTracker
import com.melritix.flipegramtv.data.telemetry.PlaybackStartupProfiler
import com.melritix.flipegramtv.ui.player.AudioTrackOption
import com.melritix.flipegramtv.ui.player.SubtitleTrackOption

import java.util.Date
import java.util.Locale

import kotlin.jvm.internal.Ref

/**
 * Holds no state of its own; every field is a caller-owned holder or value passed in, so every
 * result shows up in those holders.
 */
internal class PlayerListener(
    private val exoPlayer: ExoPlayer,
    private val isFirstFrameRendered: androidx.compose.runtime.MutableState<Boolean>,
    private val isSeekBuffering: androidx.compose.runtime.MutableState<Boolean>,
    private val bufferingStartNs: Ref.LongRef,
    private val context: android.content.Context,
    private val isBuffering: androidx.compose.runtime.MutableState<Boolean>,
    private val bufferAheadSec: androidx.compose.runtime.MutableLongState,
    private val v3DownloadSpeedMb: androidx.compose.runtime.MutableFloatState,
    private val isEndedState: androidx.compose.runtime.MutableState<Boolean>,
    private val isPlayingState: androidx.compose.runtime.MutableState<Boolean>,
    private val videoTitle: String,
    private val videoUrl: String,
    private val expectedDurationMs: Long,
    private val onBrokenMedia: ((String, Long, Long) -> Unit)?,
    private val mediaId: String,
    private val chatId: Long,
    private val messageId: Long,
    private val classifiedError: androidx.compose.runtime.MutableState<com.melritix.flipegramtv.ui.player.ClassifiedPlaybackError?>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>,
    private val audioTracks: androidx.compose.runtime.MutableState<List<com.melritix.flipegramtv.ui.player.AudioTrackOption>>,
    private val subtitleTracks: androidx.compose.runtime.MutableState<List<com.melritix.flipegramtv.ui.player.SubtitleTrackOption>>
) : Player.Listener {

    /**
     * Any resumed playback ends the seek-buffering indicator, whatever started it.
     */
    override fun onIsPlayingChanged(value: Boolean) {
        isPlayingState.value = value
        if (value) isSeekBuffering.value = false
    }

    override fun onPlaybackStateChanged(state: Int) {
                        isBuffering.value = state == Player.STATE_BUFFERING
                        if (state == Player.STATE_READY || state == Player.STATE_ENDED) {
                            isSeekBuffering.value = false
                        }

                        val currPos = exoPlayer.currentPosition
                        val buffPos = exoPlayer.bufferedPosition
                        // Clamped at zero because the buffered position can trail the playhead;
                        // for example, current 10000 ms and buffered 14700 ms give 4700 ms.
                        var aheadMs = (buffPos - currPos).coerceAtLeast(0L)
                        // Once idle or ended, nothing counts as buffered ahead, whatever the
                        // positions say.
                        if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
                            aheadMs = 0L
                        }
                        // Integer division truncates, so 4700 ms shows as 4 seconds.
                        bufferAheadSec.longValue = aheadMs / 1000L

                        if (state == Player.STATE_BUFFERING) {
                            // Stamped on each entry into BUFFERING; the READY branch below reads
                            // it to time the stall.
                            bufferingStartNs.element = System.nanoTime()

                            // COLECCIÓN DE TELEMETRÍA PARA DIAGNÓSTICO TÉCNICO
                            val runtime = Runtime.getRuntime()
                            // Heap figures are whole megabytes, truncated, and are used only in
                            // the log line.
                            val usedMemMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
                            val maxMemMb = runtime.maxMemory() / (1024 * 1024)
                            // Stays -1 if StatFs throws, and the log prints that value as it is.
                            var freeStorageMb = -1L
                            try {
                                val statFs = StatFs(context.filesDir.absolutePath)
                                freeStorageMb = statFs.availableBytes / (1024 * 1024)
                            } catch (e: Exception) {}

                            // Wall-clock time in the device locale, used only in the log message.
                            val timestampStr = java.text.SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
                            Log.w(
                                "DIAG_STREAM_V2",
                                "[REBUFFER_EVENT] ⚠️ Corte detectado a las $timestampStr en pos=${currPos / 1000L}s (${currPos}ms) " +
                                "| Buffer restante: ${aheadMs}ms | Heap: ${usedMemMb}MB/${maxMemMb}MB | FreeDisk: ${freeStorageMb}MB"
                            )

                            Log.w(
                                "VideoPlayerScreenV2",
                                "[RebufferMetric] Entrando en estado BUFFERING en posMs=$currPos (bufPosMs=$buffPos, bufferResidual=${aheadMs}ms)"
                            )
                        } else if (state == Player.STATE_READY) {
                            val startNs = bufferingStartNs.element
                            // A zero stamp means no BUFFERING entry is pending, so -1 marks the
                            // duration as unknown; a stamp taken 1.2e9 ns earlier gives 1200 ms.
                            val durationMs = if (startNs > 0L) (System.nanoTime() - startNs) / 1_000_000 else -1L
                            // Reset so that a later READY with no new buffering does not reuse the
                            // old stamp.
                            bufferingStartNs.element = 0L
                            PlaybackStartupProfiler.markT7()

                            // Locale.US keeps a dot as the decimal separator whatever the device
                            // settings are.
                            val speedMb = String.format(Locale.US, "%.1f", v3DownloadSpeedMb.floatValue)
                            val durationDesc = if (durationMs >= 0) "${durationMs}ms" else "N/A (inicio/seek)"
                            Log.i(
                                "VideoPlayerScreenV2", 
                                "[PlaybackReady] Reproductor listo y reanudando en posMs=$currPos (bufPosMs=$buffPos) " +
                                "| Búfer acumulado: ${aheadMs}ms | Duración en BUFFERING: $durationDesc | Vel TDLib: ${speedMb} MB/s"
                            )
                        }

                        // Only ever set here; this listener never clears it.
                        if (state == Player.STATE_ENDED) isEndedState.value = true
                    }

    override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                        // Both buffering flags are cleared before the error state is published.
                        isBuffering.value = false
                        isSeekBuffering.value = false
                        
                        val classified = com.melritix.flipegramtv.ui.player.PlaybackErrorClassifier.classify(
                            error,
                            videoTitle
                        )
                        classifiedError.value = classified
                        // The UI message is the classifier's description rather than the raw
                        // exception text; the duration recorded below falls back to
                        // expectedDurationMs when the player reports no duration above zero.
                        errorMessage.value = classified.description
                        
                        // Registrar falla
                        PlaybackDiagnosticsTracker.recordError(
                            context,
                            videoTitle,
                            videoUrl,
                            "V2 (Bounded Cache)",
                            8081,
                            exoPlayer.currentPosition,
                            if (exoPlayer.duration > 0L) exoPlayer.duration else expectedDurationMs,
                            error,
                            classified
                        )
                        
                        // Only a BROKEN_LINK classification reports the media back, and only when
                        // a callback was supplied.
                        if (classified.type == com.melritix.flipegramtv.ui.player.PlaybackErrorType.BROKEN_LINK) {
                            onBrokenMedia?.invoke(mediaId, chatId, messageId)
                        }
                    }

    override fun onRenderedFirstFrame() {
                        // Besides marking the first frame, this ends seek buffering and stamps the
                        // profiler's T8 mark.
                        isFirstFrameRendered.value = true
                        isSeekBuffering.value = false
                        PlaybackStartupProfiler.markT8()
                        Log.i("VideoPlayerScreenV2", "[FirstFrameMetric] Primer frame visual renderizado en pantalla tras seek/inicio (posMs=${exoPlayer.currentPosition})")
                    }

    override fun onTracksChanged(tracks: Tracks) {
                        // Both lists are rebuilt from scratch on every change, so removed tracks
                        // disappear and the selection flags match the new Tracks.
                        val audios = mutableListOf<AudioTrackOption>()
                        val subs = mutableListOf<SubtitleTrackOption>()
                        // Only audio and text groups produce options; video and other group types
                        // are skipped.
                        tracks.groups.forEach { group ->
                            when (group.type) {
                                C.TRACK_TYPE_AUDIO -> {
                                    for (i in 0 until group.length) {
                                        val format = group.getTrackFormat(i)
                                        // Label fallback: a track with no label of its own,
                                        // language "es" and 2 channels becomes "ES (2ch)"; with no
                                        // language it becomes "AUDIO (2ch)".
                                        val lang = format.language?.uppercase() ?: "AUDIO"
                                        val label = format.label ?: "$lang (${format.channelCount}ch)"
                                        // The option stores the group, the index inside that group
                                        // and whether the track is currently selected.
                                        audios += AudioTrackOption(group, i, label, group.isTrackSelected(i))
                                    }
                                }
                                C.TRACK_TYPE_TEXT -> {
                                    for (i in 0 until group.length) {
                                        val format = group.getTrackFormat(i)
                                        val lang = format.language?.uppercase() ?: "SUB"
                                        // Subtitles use the label, otherwise the upper-cased
                                        // language, otherwise "SUB".
                                        val label = format.label ?: lang
                                        subs += SubtitleTrackOption(group, i, label, group.isTrackSelected(i))
                                    }
                                }
                            }
                        }
                        // Assigned once after the loop, so observers only ever see complete lists.
                        audioTracks.value = audios
                        subtitleTracks.value = subs
                    }
}
