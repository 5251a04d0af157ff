/*
 * Preloads the catalog at startup from locally stored data. Room rows are read per chat, filtered,
 * reclassified for official channels, grouped into one category per chat, enriched from the local
 * TMDB cache and sorted, then opened as the vertical grid on the main thread. Only when Room
 * yields no category does it fall back to the JSON disk cache, and then only if no categories are
 * already showing. Either path ends by passing all loaded items to verifySeriesPilots.
 */
package com.melritix.flipegramtv

import com.melritix.flipegramtv.data.db.toMediaItem
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.loadColdDiskCache() {
    // 1. Intentar cargar desde Room SQL
    val entities: List<com.melritix.flipegramtv.data.db.ChannelMediaCacheEntity> = try {
        // Limpieza de ítems de foro corruptos al arrancar; un fallo aquí no detiene la carga.
        try { channelMediaCacheDao.cleanupCorruptedForumItems() } catch (e: Exception) {}
        // Uses the requested channels when there are any, otherwise every chat id stored in the
        // table.
        val activeChannelIds = initialChannelIds.toList().ifEmpty { channelMediaCacheDao.getDistinctChatIds() }
        val items = if (activeChannelIds.isNotEmpty()) {
            val collectedItems = mutableListOf<com.melritix.flipegramtv.data.db.ChannelMediaCacheEntity>()
            // Each chat contributes at most 35 rows, so the total can reach 35 times the channel
            // count.
            activeChannelIds.forEach { chatId ->
                collectedItems.addAll(channelMediaCacheDao.getItemsByChatId(chatId, 35))
            }
            collectedItems
        } else {
            // With no chat ids at all, only the first 35 rows of the whole table are used.
            channelMediaCacheDao.getAllItems().take(35)
        }
        items
    } catch (e: Exception) {
        // Any database failure leaves the list empty, which sends startup to the JSON fallback.
        emptyList()
    }

    if (entities.isNotEmpty()) {
        val finalItems = entities
            .filter { entity ->
                // Se descartan los ítems con topic que no están marcados como foro
                entity.isForumTopic || entity.topicId == 0
            }
            .map { entity ->
                var mItem = entity.toMediaItem()

                // Canales oficiales: se clasifican como saga, serie o película.
                if (isOfficialChannel(mItem.chatId)) {
                    val isSaga = isSagasChannel(mItem.chatId, mItem.channelName)
                    val isSeries = if (isSaga) false else isSeriesChannel(mItem.chatId, mItem.channelName)
                    
                    // Sagas count any item with a topic as a forum item, series need the stored
                    // flag, and films never are.
                    val isForum = if (isSaga) {
                        mItem.isForumTopic || mItem.topicId != 0
                    } else if (isSeries) {
                        mItem.isForumTopic
                    } else {
                        false
                    }

                    // Example: a film item saved with durationText "Serie" becomes "Película",
                    // while any other saved text is kept.
                    val stripped = if (isSaga) "Saga" else if (isSeries) "Serie" else {
                        // Restaurar el tipo guardado previamente
                        val saved = mItem.durationText.takeIf { it != "Serie" }
                        if (saved != null) {
                            saved
                        } else {
                            "Pel\u00edcula" // fallback limpio
                        }
                    }

                    mItem = mItem.copy(
                        durationText = stripped,
                        isSeries = isSeries,
                        isForumTopic = isForum
                    )
                }
                mItem
            }.groupBy { it.chatId }

        val entityCategories = mutableListOf<com.melritix.flipegramtv.data.model.MediaCategory>()



        finalItems.forEach { (chatId, items) ->
            val optimizedItems = items.take(35)
            val enrichedItems = enrichListFromLocalTmdbCache(optimizedItems)
            // A chat whose enriched list is empty is skipped and gets no category.
            val first = enrichedItems.firstOrNull() ?: return@forEach

            val hasForumInList = enrichedItems.isNotEmpty() && enrichedItems.any {
                it.isForumTopic && it.id.contains("_topic_")
            }

            // Si algún ítem de foro lleva _topic_ en su ID, el canal se trata como serie (salvo sagas).
            val isSaga = isSagasChannel(chatId, first.channelName)
            // Example: a non-saga chat with one forum item whose id holds "_topic_" is titled and
            // processed as series even if isSeriesChannel returns false.
            val isSeries = if (isSaga) false else (hasForumInList || isSeriesChannel(chatId, first.channelName))
            
            entityCategories.add(
                com.melritix.flipegramtv.data.model.MediaCategory(
                    title = buildCategoryTitle(chatId, first.channelName, isSeries),
                    items = processCategoryItems(chatId, enrichedItems, isSaga, isSeries),
                    id = "chat_$chatId"
                )
            )
        }

        if (entityCategories.isNotEmpty()) {
            val sortedEntities = sortCategoriesByOfficialOrder(entityCategories)
            android.util.Log.i("MainViewModel", "⚡ Arranque instantáneo (Room SQLite): ${sortedEntities.size} categorías precargadas de Room (${entities.size} ítems).")
            withContext(kotlinx.coroutines.Dispatchers.Main) {
                openVerticalGridSection(sortedEntities)
            }
            verifySeriesPilots(sortedEntities.flatMap { it.items })
            // Returning here skips the JSON fallback once Room has produced categories.
            return
        }
    }

    // 2. Fallback: cargar desde JSON si Room no aportó categorías
    val diskCache = cacheManager.loadCache() ?: return
    // Does not replace categories that are already present.
    if (diskCache.categories.isEmpty() || _categories.value.isNotEmpty()) return

    android.util.Log.i("MainViewModel", "⚡ Arranque instantáneo (JSON Fallback): ${diskCache.categories.size} categorías precargadas de disco.")
    withContext(kotlinx.coroutines.Dispatchers.Main) {
        applyCatalogCache(diskCache)
    }
    verifySeriesPilots(diskCache.categories.flatMap { it.items })
}
