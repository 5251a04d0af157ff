/*
 * Saves a user's metadata correction into the Room media cache: first the post's own row and then,
 * for forum-topic posts, the topic's master row. Each row gets insertItems followed by
 * updateUserMetadata, with the poster and backdrop stripped of the TMDB prefix and a sort key
 * derived from the new title. Any exception stops the remaining writes and is only logged.
 */
package com.melritix.flipegramtv

import android.util.Log
import com.melritix.flipegramtv.data.db.ChannelMediaCacheDao
import com.melritix.flipegramtv.data.db.ChannelMediaCacheEntity
import com.melritix.flipegramtv.data.db.computeSortKey
import com.melritix.flipegramtv.data.db.toCacheEntity
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.tmdb.TmdbRepository
import kotlin.collections.listOf

/**
 * New metadata comes from updatedItem, while ids, chat and topic come from item. Errors are logged, not
 * rethrown.
 */
suspend fun updateItemFullMetadata(
    updatedItem: MediaItem,
    dao: ChannelMediaCacheDao,
    item: MediaItem,
) {
    try {
        // The userCorrected flag is what the final log reports as isUserCorrected=1.
        val cacheEntity = updatedItem.toCacheEntity(userCorrected = true)

        // 1. Actualizamos primero directamente el post actual usando su item.id exacto
        dao.insertItems(listOf(cacheEntity))
        // Computed once so the post row and the master row share the same sort key.
        val generatedKey = computeSortKey(updatedItem.title)
        // Keyed by item.id, so the edit lands on the original post's row whatever id updatedItem
        // carries.
        dao.updateUserMetadata(
            item.id,
            updatedItem.title,
            updatedItem.overview,
            TmdbRepository.stripTmdbPrefix(updatedItem.posterUrl),
            TmdbRepository.stripTmdbPrefix(updatedItem.backdropUrl),
            updatedItem.releaseYear,
            generatedKey
        )

        // 2. Realizamos las actualizaciones dependientes del hilo y la tarjeta maestra (si es publicación de tema)
        if (item.topicId != 0) {
            // Master id combines chat and topic, e.g. chatId 42 with topicId 7 gives "42_topic_7".
            val cacheItemId = "${item.chatId}_topic_${item.topicId}"

            // A. Actualizamos también la tarjeta maestra/raíz del hilo
            var masterEntity = dao.getById(cacheItemId)
            // A missing master row is built here with messageId 0; the copy below re-applies the
            // same fields, so both branches end with identical metadata.
            if (masterEntity == null) {
                // Si la tarjeta maestra del hilo aún no está en Room, la creamos al vuelo
                masterEntity = ChannelMediaCacheEntity(
                    id = cacheItemId,
                    chatId = item.chatId,
                    messageId = 0L,
                    title = updatedItem.title,
                    overview = updatedItem.overview,
                    posterUrl = TmdbRepository.stripTmdbPrefix(updatedItem.posterUrl),
                    backdropUrl = TmdbRepository.stripTmdbPrefix(updatedItem.backdropUrl),
                    releaseYear = updatedItem.releaseYear,
                    isSeries = true,
                    channelName = item.channelName,
                    isForumTopic = true,
                    isUserCorrected = true,
                    topicId = item.topicId,
                    sortKey = generatedKey
                )
            }
            
            // For an existing row, copy keeps its id, chatId, messageId and channelName while
            // forcing the series, forum-topic and user-corrected flags.
            val updatedMaster = masterEntity.copy(
                title = updatedItem.title,
                overview = updatedItem.overview,
                posterUrl = TmdbRepository.stripTmdbPrefix(updatedItem.posterUrl),
                backdropUrl = TmdbRepository.stripTmdbPrefix(updatedItem.backdropUrl),
                releaseYear = updatedItem.releaseYear,
                isSeries = true,
                isForumTopic = true,
                topicId = item.topicId,
                isUserCorrected = true,
                sortKey = generatedKey
            )
            dao.insertItems(listOf(updatedMaster))
            dao.updateUserMetadata(
                cacheItemId,
                updatedItem.title,
                updatedItem.overview,
                TmdbRepository.stripTmdbPrefix(updatedItem.posterUrl),
                TmdbRepository.stripTmdbPrefix(updatedItem.backdropUrl),
                updatedItem.releaseYear,
                generatedKey
            )
            Log.i("MainViewModel", "Tarjeta maestra de tema en Room actualizada y blindada: '$cacheItemId' con '${updatedItem.title}'")
        }
        Log.i("MainViewModel", "ChannelMediaCacheEntity actualizado y blindado (isUserCorrected=1) en Room para '${item.id}' con título '${updatedItem.title}'")
    } catch (e: Exception) {
        // Callers see no failure, and the post row may already be written while the master row is
        // not.
        Log.e("MainViewModel", "Error actualizando ChannelMediaCacheEntity en Room: ${e.message}")
    }
}
