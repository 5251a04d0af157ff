/*
 * Folds the multipart media rows cached for each channel into single grouped rows and deletes the
 * rows of their secondary parts. For each target channel it loads all rows and folds them with
 * TeVeMultipartGrouper. Only results whose multipartJson holds at least two parts are inserted,
 * and the other parts' message ids are then purged. If any channel was written, both section
 * caches on the model are cleared, even after an exception.
 */
package com.melritix.flipegramtv

import android.util.Log

import com.melritix.flipegramtv.data.db.ChannelMediaCacheEntity
import com.melritix.flipegramtv.data.db.toCacheEntity
import com.melritix.flipegramtv.data.db.toMediaItem
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper
import com.melritix.flipegramtv.data.stream.v3.catalog.TeVeMultipartGrouper

/**
 * 📚 Agrupa en Room los ítems multiparte de cada canal (o de todos los canales en caché si
 * [chatIds] está vacío), guarda la fila agrupada y purga las partes secundarias.
 */
class FoldAndPersistMultipartInRoom(val model: MainViewModel, val chatIds: List<Long>) {
    suspend fun run() {
        kotlin.run {
            val dao = model.channelMediaCacheDao
            var anyChannelChanged = false
            try {
                // Given ids are deduplicated, and an empty list means every chat id present in the
                // cache.
                val targetIds = if (chatIds.isNotEmpty()) chatIds.toMutableSet().toList() else dao.getDistinctChatIds()
                if (targetIds.isEmpty()) return
                for (chatId in targetIds) {
                    val rows = dao.getAllByChatId(chatId)
                    // Fewer than two rows cannot form a multipart group, so the channel is
                    // skipped.
                    if (rows.size < 2) continue
                    val items = rows.map { it.toMediaItem() }
                    val folded = TeVeMultipartGrouper.foldMultipartItems(items)
                    val multipartRowsToPersist = mutableListOf<ChannelMediaCacheEntity>()
                    val secondaryMessageIds = mutableListOf<Long>()
                    for (item in folded) {
                        val mpJson = item.multipartJson
                        if (mpJson.isNullOrBlank()) continue
                        val parts = MultipartGrouper.deserializeParts(mpJson)
                        if (parts.size < 2) continue
                        multipartRowsToPersist.add(item.toCacheEntity())
                        // A part counts as secondary when its number exceeds 1 or its message id
                        // differs from the grouped row's; e.g. parts (1, m10) and (2, m11) on row
                        // m10 mark only m11.
                        parts.filter { it.partNumber > 1 || it.messageId != item.messageId }.mapTo(secondaryMessageIds) { it.messageId }
                    }
                    if (multipartRowsToPersist.isNotEmpty()) {
                        dao.insertItems(multipartRowsToPersist)
                        anyChannelChanged = true
                        if (secondaryMessageIds.isNotEmpty()) {
                            // Deletion runs only after the grouped rows are inserted, so a failed
                            // insert leaves the parts in place.
                            val purged = dao.deleteByMessages(chatId, secondaryMessageIds.toMutableSet().toList())
                            Log.i("MainViewModel", "⚡ foldAndPersistMultipartInRoom: Canal $chatId -> persistidas ${multipartRowsToPersist.size} multiparte, purgadas $purged partes secundarias.")
                        }
                    }
                }
                if (anyChannelChanged) {
                    model.sectionItemsCache.clear()
                    model.derivedSectionCache.clear()
                }
            } catch (e: Exception) {
                Log.w("MainViewModel", "Aviso en foldAndPersistMultipartInRoom: ${e.message}")
                // Earlier channels may already have been written before the failure, so the caches
                // are cleared here as well.
                if (anyChannelChanged) {
                    model.sectionItemsCache.clear()
                    model.derivedSectionCache.clear()
                }
            }
        }
    }
}
