/*
 * Runs MainViewModel's background jobs into its state flows: a movie and series title search, a
 * repair loop every minute, and a live media count for channels.
 */
package com.melritix.flipegramtv

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class MainViewModelTasks(private val model: MainViewModel) {
    /**
     * Blank queries clear results; the finally resets the searching flag on every exit, early
     * return included.
     */
    suspend fun searchGlobal(queryPair: Pair<String, Boolean>) {
        try {
            val query = queryPair.first.trim()
            if (query.isBlank()) {
                model._globalSearchResults.value = emptyList()
                return
            }
            model._isGlobalSearching.value = true
            try {
                val results = withContext(kotlinx.coroutines.Dispatchers.IO) {
                    model.cachedMediaDao.searchMedia("%${query}%").filter { 
                        it.mediaType == "movie" || it.mediaType == "series"
                    }.map { item ->
                        val displayTitle = if (item.mediaType == "series") {
                            // Cuts the last S-plus-digits token and the rest, so episodes share
                            // one title: 'Show - S01E02' becomes 'Show -', then 'Show'.
                            item.title.replace(Regex("[Ss]\\d+(?!.*[Ss]\\d).*$"), "").trim().removeSuffix("-").trim()
                        } else item.title
                        item to displayTitle.toListItem()
                    }.distinctBy { it.second.title.lowercase() }.take(100).map { it.second }
                }
                model._globalSearchResults.value = results
            } catch (e: Exception) {
                Log.e("MainViewModel", "Error en búsqueda global SQLite: ${e.message}", e)
            }
        } finally {
            model._isGlobalSearching.value = false
        }
    }
    suspend fun periodicSync(scope: CoroutineScope) {
        while (scope.isActive) {
            // The first repair waits a full minute; failures are logged and the loop continues.
            kotlinx.coroutines.delay(60_000)
            try {
                withContext(kotlinx.coroutines.Dispatchers.IO) {
                    model.repairChannel()
                }
            } catch (e: Exception) {
                Log.e("MainViewModel", "Error en periodic Firebase sync: ${e.message}")
            }
        }
    }
    suspend fun syncChannelCounts(scope: CoroutineScope) {
        // Ids are read once; an empty selection falls back to official channels, and none means no
        // collection.
        val ids = model._selectedChannelIds.value.toList().ifEmpty { model._officialChannels.value.map { it.id } }
        if (ids.isNotEmpty()) {
            // Suspends here, publishing each changed count until the flow ends or is cancelled.
            model.channelMediaCacheDao.observeCountByChatIds(ids)
                .distinctUntilChanged()
                .collect { model._channelMediaCount.value = it }
        }
    }
}
