package com.melritix.flipegramtv

import android.database.sqlite.SQLiteException
import android.util.Log
import com.melritix.flipegramtv.data.db.toCacheEntity
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.telegram.TelegramChatInfo
import com.melritix.flipegramtv.data.telegram.TelegramForumTopic
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Guarda los temas de foro de un canal en RoomDB.
 *
 * Cada `TelegramForumTopic` se convierte en un [MediaItem] que representa una serie
 * o una saga (según `isSaga`). Se excluyen el tema 1 y el tema "General".
 * [maxTopicId] se actualiza con el mayor `topicId` visto.
 *
 * Se aborta si el scope deja de estar activo o si cambia la generación de sincronización.
 */
internal suspend fun MainViewModel.saveForumTopics(
    scope: CoroutineScope,
    syncGen: Long,
    topics: List<TelegramForumTopic>,
    channel: TelegramChatInfo,
    maxTopicId: Ref.IntRef,
    isSaga: Boolean
) {
    // Checked before any work, so a cancelled or superseded sync converts and writes nothing.
    if (!scope.isActive || syncGen != syncGeneration.get()) return

    // Topic 1 and the General topic are never saved, whether flagged or named "General" or
    // "#General" (trimmed, any case).
    val validTopics = topics.filter {
        it.topicId != 1 &&
        !it.isGeneral &&
        !it.name.trim().equals("General", ignoreCase = true) &&
        !it.name.trim().equals("#General", ignoreCase = true)
    }

    // Only kept topics count, and the cursor only grows. Example: kept ids 5 and 12 with element 9
    // give 12; an empty list gives 0, which never lowers it.
    val maxId = validTopics.maxOfOrNull { it.topicId } ?: 0
    if (maxId > maxTopicId.element) maxTopicId.element = maxId

    val groupTypeTag = if (isSaga) "Saga cinematográfica: " else "Serie disponible en Telegram: "

    val topicItems = validTopics.map { topic ->
        val parsed = TitleParser.parse(topic.name)
        // The id depends only on chat and topic, e.g. chat 42 topic 7 gives "42_topic_7", so the
        // same topic always yields the same id.
        MediaItem(
            id                   = "${channel.id}_topic_${topic.topicId}",
            title                = parsed.cleanTitle.ifEmpty { topic.name },
            overview             = "$groupTypeTag${topic.name}",
            posterUrl            = "",
            backdropUrl          = "",
            releaseYear          = parsed.year ?: "",
            rating               = 0.0,
            genres               = emptyList(),
            durationText         = if (isSaga) "Saga" else "Serie",
            isSeries             = !isSaga,
            channelName          = channel.title,
            chatId               = channel.id,
            isForumTopic         = true,
            topicId              = topic.topicId,
            rawFileName          = topic.name
        )
    }

    // Pausa de seguridad: evita interferir con reproducción activa
    while (isPlaybackActive()) {
        delay(1000)
        // Rechecked after every one-second pause because the sync may be replaced while waiting.
        if (!scope.isActive || syncGen != syncGeneration.get()) return
    }

    // Enriquecer con TMDB
    val enriched = enrichListFromLocalTmdbCache(topicItems)

    // Volcado directo a RoomDB
    try {
        channelMediaCacheDao.insertItems(enriched.map { it.toCacheEntity() })
        // Folding runs only after the insert succeeds; an SQLiteException from either is logged
        // and swallowed.
        foldAndPersistMultipartInRoom(listOf(channel.id))
    } catch (e: SQLiteException) {
        Log.e("MainViewModel", "Error SQLite en segundo plano al insertar temas foro: ${e.message}")
    }
}
