package com.melritix.flipegramtv

import android.database.sqlite.SQLiteException
import android.util.Log
import com.melritix.flipegramtv.data.db.toCacheEntity
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.telegram.TelegramChatInfo
import com.melritix.flipegramtv.data.telegram.TelegramVideoFile
import java.net.URLEncoder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Guarda los vídeos de un canal en RoomDB.
 *
 * Convierte los `TelegramVideoFile` a `MediaItem` con `isChannelGroup = false`.
 * La URL de reproducción apunta al servidor local: al endpoint multipart si el vídeo
 * tiene manifiesto, o al endpoint de fichero único en otro caso.
 *
 * @param syncGen generación capturada al inicio de la sync; si cambia, se aborta el volcado.
 * @param videos vídeos ya obtenidos del canal.
 * @param channel chat de Telegram (canal o supergrupo) con nombre y ID.
 * @param highestSeenMsgId si aún vale 0, recibe el mayor ID de mensaje presente en [videos].
 * @param isLowRam alarga la espera mientras el usuario está navegando.
 */
internal suspend fun MainViewModel.saveChannelVideos(
    scope: CoroutineScope,
    syncGen: Long,
    videos: List<TelegramVideoFile>,
    channel: TelegramChatInfo,
    highestSeenMsgId: Ref.LongRef,
    isLowRam: Boolean
) {
    if (!scope.isActive || syncGen != syncGeneration.get()) return

    // Solo se calcula el máximo si el cursor sigue en su valor inicial.
    if (highestSeenMsgId.element == 0L) {
        // An empty list leaves the cursor at 0, so a later call can still set it.
        highestSeenMsgId.element = videos.maxOfOrNull { it.messageId } ?: 0L
    }

    val mediaItems = videos.map { video ->
        val parsed  = TitleParser.parse(video.fileName)
        // Integer division: 59 s gives 0 and quality "Película"; 125 s gives "2m".
        val minutes = video.durationSeconds / 60
        // Example: chat 42, message 7 gives "42_7", so the same message always yields the same id.
        val id = "${video.chatId}_${video.messageId}"

        // URL de streaming local: manifiesto multipart o fichero único
        val videoUrl = if (!video.multipartJson.isNullOrBlank()) {
             "http://127.0.0.1:8080/stream_multipart?manifest=${URLEncoder.encode(video.multipartJson, "UTF-8")}"
        } else {
            // An empty name falls back to "video.mp4". Both the name and the manifest are
            // URL-encoded so spaces or '&' cannot break the query string.
            val safeName = URLEncoder.encode(video.fileName.ifEmpty{"video.mp4"}, "UTF-8")
            "http://127.0.0.1:8080/stream?file_id=${video.fileId}&size=${video.fileSize}&name=$safeName"
        }

        // durationMs multiplies by 1000L, so the result is a Long, e.g. 5400 s gives 5400000 ms.
        MediaItem(
            id                  = id,
            title               = parsed.cleanTitle.ifEmpty { video.fileName },
            overview            = video.caption.ifEmpty { "Vídeo desde Telegram." },
            posterUrl           = "",
            backdropUrl         = "",
            releaseYear         = parsed.year ?: "",
            rating              = 0.0,
            genres              = emptyList(),
            durationText        = if (minutes > 0) "${minutes}m" else "Película",
            isSeries            = false,
            channelName         = channel.title,
            videoStreamUrl      = videoUrl,
            chatId              = video.chatId,
            messageId           = video.messageId,
            fileId              = video.fileId,
            fileSize            = video.fileSize,
            durationMs          = video.durationSeconds * 1000L,
            thumbnailFileId     = video.thumbnailFileId,
            multipartJson       = video.multipartJson,
            rawFileName         = video.fileName
        )
    }

    // Esperar a que no haya reproducción activa antes de escribir en Room
    while (isPlaybackActive()) {
        delay(1000)
        // Rechecked after every pause because the sync may be replaced while waiting.
        if (!scope.isActive || syncGen != syncGeneration.get()) return
    }

    // Si el usuario sigue navegando, se espera un margen (mayor en equipos con poca RAM).
    if (isNavigating()) delay(if (isLowRam) 800L else 300L)

    // Enriquecer con TMDB
    val enriched = enrichListFromLocalTmdbCache(mediaItems)
    try {
        // Volcado directo a RoomDB
        channelMediaCacheDao.insertItems(enriched.map { it.toCacheEntity() })
        // Runs only if the insert succeeded; SQLite errors are logged and the method returns
        // normally.
        foldAndPersistMultipartInRoom(listOf(channel.id))
    } catch (e: SQLiteException) {
        Log.e("MainViewModel", "Error SQLite en segundo plano al insertar vdeos: ${e.message}")
    }

}
