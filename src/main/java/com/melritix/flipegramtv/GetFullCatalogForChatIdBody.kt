package com.melritix.flipegramtv

import android.util.Log
import com.melritix.flipegramtv.data.db.toMediaItem
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.stream.v3.catalog.TeVeMultipartGrouper

/**
 * Devuelve la primera página (25 items) del caché de Room para el canal y sus
 * contrapartes Bunker/Producción, ya filtrada, enriquecida con TMDB y agrupada.
 * Ante cualquier error devuelve una lista vacía.
 */
internal suspend fun MainViewModel.getFullCatalogForChatIdBody(chatId: Long): List<MediaItem> {
    try {
        val idsToQuery = mutableListOf(chatId)
        // 1. Si es canal de Bunker, agregamos su contraparte de Producción
        MainViewModel.BUNKER_TO_PROD_MAP[chatId]?.let { idsToQuery.add(it) }
        // 2. Si es canal de Producción, agregamos TODAS sus contrapartes de Bunker
        MainViewModel.BUNKER_TO_PROD_MAP.entries.forEach { entry ->
            if (entry.value == chatId) {
                idsToQuery.add(entry.key)
            }
        }
        // Receives the same id list as the page query below, counterparts included.
        foldAndPersistMultipartInRoom(idsToQuery)

        val res = if (idsToQuery.size > 1) {
            // Deduplicates before querying, since a channel can appear both as the requested id
            // and as a map entry.
            channelMediaCacheDao.getPagedByChatIds(idsToQuery.toMutableSet().toList(), 25, 0)
        } else {
            channelMediaCacheDao.getPagedByChatId(chatId, 25, 0)
        }
        // Decided from the requested chatId only; counterpart rows get the same series/movie
        // treatment.
        val isSeries = isSeriesChannel(chatId, "")
        val items = res.map { entity ->
            val item = entity.toMediaItem()
            val isEp = isSeries && item.isForumTopic
            // Outside series channels, an item whose durationText reads "Serie" is relabelled
            // "Película".
            val etiquetaGen = if (isSeries) "Serie" else item.durationText.takeIf { it != "Serie" } ?: "Película"
            item.copy(
                durationText = etiquetaGen,
                isSeries = isSeries,
                isForumTopic = isEp
            )
        }.filter {
            // Filtering runs after paging, so fewer than 25 items can come back.
            if (isSeries) {
                // Filtro anti-General para canales de series
                it.topicId != 1 && !it.title.trim().equals("General", ignoreCase = true) && !it.title.trim().equals("#General", ignoreCase = true)
            } else {
                !it.title.startsWith("Video ", ignoreCase = true) && !it.title.startsWith("Video_", ignoreCase = true)
            }
        }
        
        val tmdbEnriched = enrichListFromLocalTmdbCache(items)
        
        // 3. APLICAR AGRUPADOR
        return if (isSeries) {
            // Usar el consolidador maestro para agrupar por series (Masters)
            MainViewModel.consolidateSeriesItems(tmdbEnriched)
        } else {
            TeVeMultipartGrouper.foldMultipartItems(tmdbEnriched)
        }
    } catch (e: Exception) {
        Log.e("MainViewModel", "Error en getFullCatalogForChatId($chatId): ${e.message}")
        // An error looks the same to callers as an empty channel.
        return emptyList()
    }
}
