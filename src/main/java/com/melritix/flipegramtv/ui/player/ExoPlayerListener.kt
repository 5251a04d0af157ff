/*
 * Connects ExoPlayer events to Compose state and to the watch-progress store. Pause and end events
 * write progress on background coroutines, and state changes drive the buffering and ended flags.
 * Errors are classified into a message and recorded, and track changes rebuild the audio and
 * subtitle menus. The MutableState fields are shared with the UI, which reads what these callbacks
 * write. Every duration prefers the player's value and falls back to expectedDurationMs.
 */
package com.melritix.flipegramtv.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import com.melritix.flipegramtv.data.telemetry.PlaybackDiagnosticsTracker
import com.melritix.flipegramtv.ui.player.v2.saveEpisodeProgress
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The media identity fields are only passed on to the progress savers and the error tracker. An
 * empty mediaId turns off both progress-saving paths.
 */
class ExoPlayerListener(
    val mediaId: String,
    val player: ExoPlayer,
    val expectedDurationMs: Long,
    val isBuffering: MutableState<Boolean>,
    val isEndedState: MutableState<Boolean>,
    val watchProgressDao: WatchProgressDao,
    val videoTitle: String,
    val thumbnailUrl: String,
    val isSeries: Boolean,
    val topicId: Int,
    val chatId: Long,
    val messageId: Long,
    val fileId: Int,
    val videoUrl: String,
    val nextEpisode: EpisodeItem?,
    val selectedAudioTrackIndex: MutableState<Int?>,
    val audioTracks: MutableState<List<AudioTrackOption>>,
    val subtitleTracks: MutableState<List<SubtitleTrackOption>>,
    val selectedSubtitleTrackIndex: MutableState<Int?>,
    val context: android.content.Context,
    val onBrokenMedia: ((String, Long, Long) -> Unit)?,
    val errorMessage: MutableState<String?>
) : Player.Listener {
    /**
     * Any transition to not playing, such as a pause, stop or stall, lands here with isPlaying
     * false, so each one saves a snapshot.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            // Only the playing case clears the buffering flag; the false case leaves it to
            // onPlaybackStateChanged.
            isBuffering.value = false
        }
        
        if (!isPlaying && mediaId.isNotEmpty()) {
            val currentPosition = player.currentPosition
            val playerDuration = if (player.duration > 0) player.duration else if (expectedDurationMs > 0) expectedDurationMs else 0L
            if (playerDuration > 0) {
                // A position at 90% of the duration or later counts as completed. With a duration
                // of 2700000, any position from 2430000 onward is completed.
                val completed = currentPosition >= (playerDuration * 0.90)
                CoroutineScope(Dispatchers.IO).launch {
                    saveProgressOnEnd(currentPosition, completed, watchProgressDao, mediaId, videoTitle, thumbnailUrl, playerDuration, isSeries, topicId, chatId, messageId, fileId, videoUrl, nextEpisode)
                }
            }
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // The flag is true only in STATE_BUFFERING, so READY, IDLE and ENDED all clear it.
        isBuffering.value = playbackState == Player.STATE_BUFFERING
        if (playbackState == Player.STATE_ENDED) {
            isEndedState.value = true
            // Sincronizar inmediatamente que terminó la reproducción
            if (mediaId.isNotEmpty()) {
                // Unlike the pause path, this save goes through saveEpisodeProgress and is passed
                // no position, only the resolved duration.
                val playerDuration = if (player.duration > 0) player.duration else if (expectedDurationMs > 0) expectedDurationMs else 0L
                CoroutineScope(Dispatchers.IO).launch {
                    saveEpisodeProgress(
                        dao = watchProgressDao,
                        mediaId = mediaId,
                        videoTitle = videoTitle,
                        thumbnailUrl = thumbnailUrl,
                        resolvedDurationMs = playerDuration,
                        isSeriesItem = isSeries,
                        topicId = topicId,
                        chatId = chatId,
                        messageId = messageId,
                        fileId = fileId,
                        streamUrl = videoUrl,
                        nextEpisode = nextEpisode
                    )
                }
            }
        } else if (playbackState == Player.STATE_READY) {
            val duration = if (player.duration > 0) player.duration else if (expectedDurationMs > 0) expectedDurationMs else 0L
            val position = player.currentPosition
            // The ended flag is cleared only when the player is ready more than 20000 ms before
            // the end. With a duration of 3600000, position 3590000 keeps the flag set while
            // 3500000 clears it. With an unknown duration the flag is left unchanged.
            if (duration > 0 && position < duration - 20000) {
                isEndedState.value = false
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        isBuffering.value = false
        // The classifier supplies both the text shown to the user and the type that decides the
        // broken-link callback below.
        val classified = PlaybackErrorClassifier.classify(error, videoTitle)
        errorMessage.value = classified.description
        // Unlike the save paths, the duration here falls back to expectedDurationMs without a
        // floor at zero.
        PlaybackDiagnosticsTracker.recordError(
            context,
            videoTitle,
            videoUrl,
            "V1 (Descarga Progresiva)",
            8080,
            player.currentPosition,
            if (player.duration > 0) player.duration else expectedDurationMs,
            error,
            classified
        )
        if (classified.type == PlaybackErrorType.BROKEN_LINK) {
            // onBrokenMedia is optional, so a null callback skips this step.
            onBrokenMedia?.invoke(mediaId, chatId, messageId)
        }
    }

    @androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
    override fun onTracksChanged(tracks: Tracks) {
        // Options are numbered across all audio groups in the order of groups and tracks.
        // selectedAudioTrackIndex points into this flat list, not into a group.
        val audioOptions = mutableListOf<AudioTrackOption>()
        for (group in tracks.groups) {
            if (group.type == androidx.media3.common.C.TRACK_TYPE_AUDIO) {
                for (i in 0 until group.length) {
                    val format = group.getTrackFormat(i)
                    val lang = format.language
                    // Language names are shown in Spanish with the first letter capitalized, so
                    // tag "en" becomes "Inglés". If the lookup throws, the upper-cased raw tag is
                    // used instead.
                    val langName = if (!lang.isNullOrBlank()) {
                        try {
                            val locale = Locale.forLanguageTag(lang)
                            val languageName = locale.getDisplayLanguage(Locale("es"))
                            if (languageName.isNotEmpty()) languageName.first().uppercase() + languageName.drop(1) else languageName
                        } catch (_: Exception) {
                            lang.uppercase()
                        }
                    } else {
                        "Audio"
                    }

                    // Only 1, 2, 6 and 8 channels get a name; unknown or other counts add nothing.
                    val channels = when (format.channelCount) {
                        androidx.media3.common.Format.NO_VALUE -> ""
                        1 -> "Mono"
                        2 -> "Estéreo"
                        6 -> "5.1"
                        8 -> "7.1"
                        else -> ""
                    }
                    
                    val labelStr = format.label?.takeIf { it.isNotBlank() }
                    val channelsStr = channels.takeIf { it.isNotBlank() }
                    val technicalInfo = listOfNotNull(labelStr, channelsStr).joinToString(" - ")
                    // With label "Director" and 6 channels the result is "Inglés (Director -
                    // 5.1)". With neither, a running number such as "Inglés #2" keeps
                    // same-language tracks apart.
                    val trackName = if (technicalInfo.isNotEmpty()) "$langName ($technicalInfo)" else "$langName #${audioOptions.size + 1}"

                    val isSelected = group.isTrackSelected(i)
                    audioOptions.add(AudioTrackOption(group, i, trackName, isSelected))
                    if (isSelected) {
                        // If several tracks are selected, the last one wins. If none is, the old
                        // index stays, unlike the subtitle index, which is reset.
                        selectedAudioTrackIndex.value = audioOptions.size - 1
                    }
                }
            }
        }
        audioTracks.value = audioOptions

        val subtitleOptions = mutableListOf<SubtitleTrackOption>()
        // The value -1 means no subtitle is selected. It is always written, so turning subtitles
        // off also resets the UI selection.
        var selectedSubIdx = -1
        for (group in tracks.groups) {
            if (group.type == androidx.media3.common.C.TRACK_TYPE_TEXT) {
                for (i in 0 until group.length) {
                    val format = group.getTrackFormat(i)
                    val lang = format.language
                    val langName = if (!lang.isNullOrBlank()) {
                        try {
                            val locale = Locale.forLanguageTag(lang)
                            val languageName = locale.getDisplayLanguage(Locale("es"))
                            if (languageName.isNotEmpty()) languageName.first().uppercase() + languageName.drop(1) else languageName
                        } catch (_: Exception) {
                            lang.uppercase()
                        }
                    } else {
                        "Subtítulo"
                    }

                    val labelStr = format.label?.takeIf { it.isNotBlank() }
                    val isForced = (format.selectionFlags and androidx.media3.common.C.SELECTION_FLAG_FORCED) != 0
                    val isDefault = (format.selectionFlags and androidx.media3.common.C.SELECTION_FLAG_DEFAULT) != 0
                    
                    val trackName = if (labelStr != null) {
                        // A label that already contains the language name, ignoring case, is used
                        // alone, which avoids names like "Inglés (Inglés SDH)".
                        if (labelStr.contains(langName, ignoreCase = true)) {
                            labelStr
                        } else {
                            "$langName ($labelStr)"
                        }
                    } else {
                        // Without a label, the forced flag takes precedence over the default flag
                        // when both are set.
                        when {
                            isForced -> "$langName (Forzado)"
                            isDefault -> "$langName (Predeterminado)"
                            else -> "$langName #${subtitleOptions.size + 1}"
                        }
                    }

                    val isSelected = group.isTrackSelected(i)
                    subtitleOptions.add(SubtitleTrackOption(group, i, trackName, isSelected))
                    if (isSelected) {
                        selectedSubIdx = subtitleOptions.size - 1
                    }
                }
            }
        }
        subtitleTracks.value = subtitleOptions
        selectedSubtitleTrackIndex.value = selectedSubIdx
    }
}
