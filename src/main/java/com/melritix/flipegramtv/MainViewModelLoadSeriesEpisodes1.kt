/*
 * Shows a series' episodes in two passes over the model's shared episode state. First, cached Room
 * rows are published with the loading flag left on. Then live episodes are fetched topic by topic,
 * deduplicated, sorted and, for sagas, relabelled as films. The live list is written back to Room
 * and published with the flag cleared, replacing the cached list. Progress callbacks and both
 * publishes write the same model fields.
 */
package com.melritix.flipegramtv

import android.util.Log
import com.melritix.flipegramtv.data.db.ChannelMediaCacheEntity
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadSeriesEpisodes(model: MainViewModel, item: MediaItem) {
    val currentDao = model.channelMediaCacheDao
    
    withContext(Dispatchers.Main) {
        prepareSeriesScreen(model)
    }

    // The title is lowercased and trimmed, so the topic-0 match below ignores case and outer
    // whitespace.
    val targetCleanTitle = TitleParser.extractCleanSeriesTitle(item.title).lowercase().trim()

    var dbEpisodes = currentDao.getEpisodesByTopic(item.chatId, item.topicId)
    
    // Topic 0: keep only the entries whose clean series title matches.
    if (item.topicId == 0) {
        dbEpisodes = dbEpisodes.filter { 
            TitleParser.extractCleanSeriesTitle(it.title).lowercase().trim() == targetCleanTitle 
        }
    }

    // If the cache is empty, the first publish is skipped and nothing is shown until the live list
    // arrives.
    if (dbEpisodes.isNotEmpty()) {
        val episodeItems = dbEpisodes.map { entity ->
            val parsed = TitleParser.parse(entity.title)
            EpisodeItem(
                id = entity.id,
                chatId = entity.chatId,
                messageId = entity.messageId,
                topicId = entity.topicId,
                fileId = entity.fileId,
                episodeNumber = parsed.episode ?: 0,
                title = entity.title,
                fileName = entity.title,
                fileSize = entity.fileSize,
                durationSeconds = 0,
                durationText = entity.durationText.ifEmpty { "Vídeo" },
                streamUrl = entity.videoStreamUrl,
                season = parsed.season ?: 1,
                multipartJson = entity.multipartJson
            )
        }
        // Multipart grouping is applied only to this cached list; the live list published at the
        // end goes through ungrouped.
        val groupedEpisodeItems = com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper.groupEpisodeItems(episodeItems)
        withContext(Dispatchers.Main) {
            openVerticalGrid(model, groupedEpisodeItems, done = false)
        }
    }

    // Topics are fetched one after another. For example, associatedTopicIds [3, 7] fetches 3 then
    // 7, and an empty list fetches only item.topicId.
    val topicIdsToFetch: List<Int> = if (item.associatedTopicIds.isNotEmpty()) {
        item.associatedTopicIds
    } else {
        listOf(item.topicId)
    }

    val isSaga = model.isSagasChannel(item.chatId, item.channelName) || item.durationText == "Saga"
    val liveEpisodes = mutableListOf<EpisodeItem>()
    var totalCompleted = 0

    for (topicId in topicIdsToFetch) {
        val topicEps = model.telegramService.getTopicEpisodes(item.chatId, topicId) { progress ->
            totalCompleted = progress
            topicEpisodesCallback(totalCompleted, model)
        }
        liveEpisodes.addAll(topicEps)
    }

    // distinctBy keeps the first copy of each id, so the earlier topic wins. Positive seasons sort
    // first by season, then the rest, with null last. For example, seasons 2, null, 1, 0 sort as
    // 1, 2, 0, null, with episode number breaking ties.
    val mergedLiveEpisodes = liveEpisodes.distinctBy { it.id }
        .sortedWith(
            compareBy<EpisodeItem>(
                { if (it.season != null && it.season > 0) 0 else 1 },
                { it.season ?: Int.MAX_VALUE },
                { it.episodeNumber }
            )
        )

    // Si es una Saga, remapeamos el título y la duración para tratarlas como películas
    val finalEpisodes = if (isSaga) {
        mergedLiveEpisodes.map { ep ->
            val cleanFileTitle = TitleParser.parse(ep.fileName).cleanTitle.ifEmpty {
                ep.title.removePrefix("Capítulo ${ep.episodeNumber} - ").removePrefix("Capítulo ${ep.episodeNumber} : ")
            }
            ep.copy(
                title = cleanFileTitle,
                durationText = "Película"
            )
        }
    } else {
        mergedLiveEpisodes
    }

    try {
         // Existing rows for every fetched topic are read so their multipartJson can survive when
         // the live episode has none.
         val currentEntities = topicIdsToFetch.flatMap { currentDao.getEpisodesByTopic(item.chatId, it) }
         val currentEntityMap = currentEntities.associateBy { it.id }
         val episodeEntities = finalEpisodes.map { ep ->
             val existing = currentEntityMap[ep.id]
             val mergedJson = ep.multipartJson ?: existing?.multipartJson
             ChannelMediaCacheEntity(
                id = ep.id,
                chatId = ep.chatId,
                messageId = ep.messageId,
                title = ep.fileName.ifEmpty { ep.title },
                overview = "",
                channelName = "",
                durationText = ep.durationText,
                isSeries = true,
                topicId = ep.topicId,
                fileId = ep.fileId,
                fileSize = ep.fileSize,
                videoStreamUrl = ep.streamUrl,
                multipartJson = mergedJson
            )
        }
        currentDao.insertItems(episodeEntities)
    } catch (e: Exception) {
        Log.e("MainViewModel", "Error persistiendo episodios en Room: ${e.message}")
    }

    withContext(Dispatchers.Main) {
        // This final publish clears the loading flag and resets the count to the list size.
        openVerticalGrid(model, finalEpisodes, done = true)
    }
}

private fun prepareSeriesScreen(model: MainViewModel) {
    LogoutAction(model, 6)()
}

private fun openVerticalGrid(model: MainViewModel, episodes: List<EpisodeItem>, done: Boolean) {
    // Se mantiene el orden con el que llegan los episodios.
    val orderedEpisodes = episodes

    model._activeSeriesEpisodes.value = orderedEpisodes
    model._loadingEpisodesCount.value = orderedEpisodes.size
    // Cached episodes leave the loading flag set until the live list arrives.
    model._isLoadingEpisodes.value = !done
}

/**
 * This writes the same count field that openVerticalGrid later overwrites with the list size.
 */
private fun topicEpisodesCallback(progress: Int, model: MainViewModel) {
    // Number of episodes read so far for the topic being fetched.
    model._loadingEpisodesCount.value = progress
}
