package com.melritix.flipegramtv

import androidx.lifecycle.viewModelScope
import com.melritix.flipegramtv.data.db.toMediaItem
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Recarga el catálogo activo a partir de lo que ya existe en Room.
 */
fun refreshActiveCatalogFromRoom(model: MainViewModel) {
    model.viewModelScope.launch {
        // Caches are dropped first so everything below is rebuilt from current Room rows.
        model.sectionItemsCache.clear()
        model.derivedSectionCache.clear()
        model.channelCountsCache.clear()
        val section = model.activeSectionType
        if (!section.isNullOrBlank()) {
            // Pushed before the channel steps, so it shows even if those return early.
            val full = model.getFullCatalogForSection(section)
            withContext(Dispatchers.Main) {
                // An empty section keeps the grid shown.
                if (full.isNotEmpty()) model._fullGridItems.value = full
            }
        }
        // No selected channels falls back to all official ones.
        val targetIds = model._selectedChannelIds.value.toList().ifEmpty {
            model._officialChannels.value.map { it.id }
        }
        if (targetIds.isEmpty()) return@launch

        // 1. Extraer items de la base de datos (hasta 35 items por canal)
        val roomItems = mutableListOf<MediaItem>()
        for (chatId in targetIds) {
            // At most 35 rows per channel.
            roomItems += model.channelMediaCacheDao.getItemsByChatId(chatId, 35).map { it.toMediaItem() }
        }
        if (roomItems.isEmpty()) return@launch

        // 2. Clasificar sagas / series / películas
        val classifiedItems = roomItems.map { item ->
            val isSaga = model.isSagasChannel(item.chatId, item.channelName)
            // Saga wins: a saga channel is never a series, and the forum flag survives only for
            // saga or series channels and for channels that are not official.
            val isSeries = if (isSaga) false else model.isSeriesChannel(item.chatId, item.channelName)
            val isForum = if (isSaga || isSeries || !model.isOfficialChannel(item.chatId)) item.isForumTopic else false
            val badgeText = when {
                isSaga -> "Saga"
                isSeries -> "Serie"
                // A stale "Serie" badge from a plain channel becomes "Película", as does a null
                // badge.
                item.durationText == "Serie" -> "Película"
                else -> item.durationText
            }
            item.copy(isSeries = isSeries, isForumTopic = isForum, durationText = badgeText)
        }

        // 3. Agrupar por canal (chatId)
        val itemsByChatId = classifiedItems.groupBy { it.chatId }

        // 4. Aplicar recorte, enriquecimiento y procesamiento por canal
        val activeProfile = model._userProfile.value
        val updatedCategories = itemsByChatId.map { (chatId, itemsList) ->
            val rawTop35 = itemsList.take(35)
            // Enriquecer con la caché local de TMDB
            val top35 = model.enrichListFromLocalTmdbCache(rawTop35)
            val representativeItem = top35.firstOrNull()

            if (representativeItem != null) {
                // A "_topic_" forum item makes the group a series, unless the channel is a saga.
                val hasForumInGroup = top35.any { it.isForumTopic && it.id.contains("_topic_") }
                val isSaga = model.isSagasChannel(chatId, representativeItem.channelName)
                val isSeries = if (isSaga) false else (
                    hasForumInGroup ||
                    model.isSeriesChannel(chatId, representativeItem.channelName)
                )
                val derivedTitle = model.buildCategoryTitle(chatId, representativeItem.channelName, isSeries)
                val processed = model.processCategoryItems(chatId, top35, isSaga, isSeries)
                MediaCategory(
                    title = derivedTitle,
                    items = processed,
                    id = "chat_$chatId"
                )
            } else {
                null
            }
        }.filterNotNull()

        // Empty results leave the shown categories as they are.
        if (updatedCategories.isNotEmpty()) {
            withContext(Dispatchers.Main) {
                model._categories.value = model.sortCategoriesByOfficialOrder(updatedCategories)
                model._isLoadingCatalog.value = false
            }
        }
    }
}
