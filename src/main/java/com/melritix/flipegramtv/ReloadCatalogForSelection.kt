/*
 * Rebuilds the category list from Room rows for the selected chat ids. It drops rows for the
 * "General" forum topic, adjusts duration text and series and forum flags for official channels,
 * and groups rows into one category per chat. The categories are sorted in official order and
 * published on the Main dispatcher, or an empty list is published when nothing is left.
 * handleRoleTransition then runs on Main in every case.
 */
package com.melritix.flipegramtv

import com.melritix.flipegramtv.data.db.toMediaItem
import com.melritix.flipegramtv.data.model.MediaCategory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.reloadCatalogForSelection(selectedIds: Set<Long>) {
    // An empty selection skips the DAO query altogether.
    val allRoomItems = if (selectedIds.isEmpty()) {
        emptyList()
    } else {
        channelMediaCacheDao.getItemsByChatIds(selectedIds.toList())
    }
    // Any single match drops the row, so a non-forum item titled "General" is excluded too.
    val filteredRoomItems = allRoomItems.filter { item ->
        // Excluir el tema "General" (topic 1) de los foros
        item.topicId != 1 &&
        !item.id.endsWith("_topic_1") &&
        !item.title.trim().equals("General", ignoreCase = true) &&
        !item.title.trim().equals("#General", ignoreCase = true)
    }
    val allItems = filteredRoomItems.map { it.toMediaItem() }

    if (allItems.isEmpty()) {
        withContext(Dispatchers.Main) {
            _categories.value = emptyList()
        }
    } else {
        // Ajustar duración y tipo de los items de canales oficiales
        val enrichedItems =
            allItems.map { item ->
                if (!isOfficialChannel(item.chatId)) return@map item
                // Saga status wins, so a saga channel is never treated as series.
                val isSaga = isSagasChannel(item.chatId, item.channelName)
                val isSeries =
                    if (isSaga) false else
                        isSeriesChannel(item.chatId, item.channelName)
                // A saga row counts as a forum topic whenever topicId is not 0, even if its flag
                // is false. A series row keeps its flag, and all other rows are forced to false.
                val isForumTopic =
                    if (isSaga) {
                        item.isForumTopic ||
                            item.topicId != 0
                    } else if (isSeries) {
                        item.isForumTopic
                    } else {
                        false
                    }
                item.copy(
                    durationText =
                    if (isSaga) "Saga" else
                        if (isSeries) {
                            "Serie"
                        } else {
                            // For a film row, any existing text is kept, but text equal to "Serie"
                            // falls back to "Película".
                            item.durationText.takeIf { it != "Serie" }
                        } ?: "Película",
                    isSeries = isSeries,
                    isForumTopic = isForumTopic
                )
            }

        // Groups with no items left after the TMDB cache enrichment produce no category.
        val newCategories = enrichedItems.groupBy { it.chatId }.mapNotNull { (chatId, groupItems) ->
            val items = enrichListFromLocalTmdbCache(groupItems)
            val representative = items.firstOrNull() ?: return@mapNotNull null

            val hasTopics = items.any { it.isForumTopic && it.id.contains("_topic_") }

            val isSaga = isSagasChannel(chatId, representative.channelName)
            // A non-saga chat whose items include a forum topic id such as "x_topic_5" is titled
            // and processed as series, even if isSeriesChannel is false.
            val isSeries = if (isSaga) false else hasTopics || isSeriesChannel(chatId, representative.channelName)
            val categoryTitle = buildCategoryTitle(chatId, representative.channelName, isSeries)

            MediaCategory(categoryTitle, processCategoryItems(chatId, items, isSaga, isSeries), "chat_$chatId")
        }
        val orderedCats = sortCategoriesByOfficialOrder(newCategories)

        withContext(Dispatchers.Main) {
            _categories.value = orderedCats
        }
    }

    // This runs after categories are published, including when the selection is empty.
    withContext(Dispatchers.Main) {
        handleRoleTransition(selectedIds)
    }
}
