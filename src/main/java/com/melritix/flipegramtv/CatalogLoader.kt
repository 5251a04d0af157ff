/*
 * Builds the catalogue for each target channel in turn, doing all work for a channel under
 * syncCoordinatorMutex and abandoning it when the scope is cancelled or syncGeneration moves past
 * catalogGeneration. Each channel may first be joined through its official invite link, then is
 * classed as sagas, series or plain. Plain channels yield one MediaItem per recent video, with a
 * loopback stream URL. Other channels yield one MediaItem per forum topic. Items then pass through
 * enrichListFromLocalTmdbCache, are stored through channelMediaCacheDao, are handed to
 * enrichAndPersistChannel on the main dispatcher and are queued with requestEnrichment.
 */
package com.melritix.flipegramtv

import android.util.Log
import com.melritix.flipegramtv.data.db.toCacheEntity
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.telegram.TelegramChatInfo
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import com.melritix.flipegramtv.data.telemetry.UserProfile
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Channels whose id is in cachedChatIds are not fetched again. officialPool is only used to find
 * an invite link and to decide on one retry of the forum-topic fetch.
 */
internal suspend fun MainViewModel.loadCatalog(
    scope: CoroutineScope,
    effectiveTargetChannels: List<TelegramChatInfo>,
    catalogGeneration: Long,
    officialPool: List<ManagedChannel>,
    cachedChatIds: Set<Long>,
    currentProfile: UserProfile?,
) {
    effectiveTargetChannels.forEach { chatInfo ->
        if (!scope.isActive || catalogGeneration != syncGeneration.get()) return
        syncCoordinatorMutex.withLock {
            // The generation may have changed while waiting for the lock
            if (!scope.isActive || catalogGeneration != syncGeneration.get()) return@withLock
            val matchingOfficial = officialPool.find { it.id == chatInfo.id }
            if (matchingOfficial != null && matchingOfficial.inviteLink.isNotBlank()) {
                telegramService.ensureJoined(matchingOfficial.id, matchingOfficial.inviteLink, matchingOfficial.isOfficial)
            }
            // ensureJoined can suspend, so cancellation is checked again before any fetching
            // starts.
            if (!scope.isActive) return@withLock
            val isSagas = isSagasChannel(chatInfo.id, chatInfo.title)
            // Sagas wins over series, so a channel matching both is handled only as sagas.
            val isSeries = !isSagas && isSeriesChannel(chatInfo.id, chatInfo.title)
            val genTitle = buildCategoryTitle(chatInfo.id, chatInfo.title, isSeries)

            val isCachedOk = cachedChatIds.contains(chatInfo.id)
            // A cached channel is skipped but still waits 100 ms while holding the lock, which
            // keeps the pacing between channels the same.
            if (isCachedOk) {
                delay(100)
                return@withLock
            }

            val channelItems = mutableListOf<MediaItem>()
            // A channel counts as plain only when it is neither series, sagas nor a forum. Only
            // plain channels are read as flat video lists.
            val cinemaFallbackMode = { !isSeries && !isSagas && !chatInfo.isForum }

            if (cinemaFallbackMode()) {
                val sweepList = telegramService.getChannelVideosFast(chatInfo.id, limit = 35)
                Log.i("MainViewModel", "⚡ Arranque Flash Cine ${chatInfo.title}: ${sweepList.size} vídeos cargados.")
                sweepList.forEach { videoFile ->
                    val uniqueId = "${videoFile.chatId}_${videoFile.messageId}"
                    val parsed = TitleParser.parse(videoFile.fileName)
                    // Integer division truncates, so 119 s gives 1 minute. Anything under 60 s
                    // gives 0, which shows the text "Película" instead.
                    val estimatedMinutes = (videoFile.durationSeconds / 60)
                    val safeName = URLEncoder.encode(videoFile.fileName.ifEmpty { "video.mp4" }, "UTF-8")
                    // When a multipart manifest exists it is URL-encoded and used in place of the
                    // single-file stream URL.
                    val streamUrl = if (!videoFile.multipartJson.isNullOrBlank()) {
                        val encodedManifest = URLEncoder.encode(videoFile.multipartJson, "UTF-8")
                        "http://127.0.0.1:8080/stream_multipart?manifest=$encodedManifest"
                    } else {
                        "http://127.0.0.1:8080/stream?file_id=${videoFile.fileId}&size=${videoFile.fileSize}&name=$safeName"
                    }
                    channelItems.add(
                        MediaItem(
                            id = uniqueId,
                            title = parsed.cleanTitle.ifEmpty { videoFile.fileName },
                            overview = videoFile.caption.ifEmpty { "Vídeo desde Telegram." },
                            "",
                            "",
                            releaseYear = parsed.year ?: "",
                            0.0,
                            emptyList(),
                            videoStreamUrl = streamUrl,
                            durationText = if (estimatedMinutes > 0) "${estimatedMinutes}m" else "Película",
                            isSeries = false,
                            channelName = chatInfo.title,
                            chatId = videoFile.chatId,
                            messageId = videoFile.messageId,
                            fileId = videoFile.fileId,
                            fileSize = videoFile.fileSize,
                            durationMs = videoFile.durationSeconds * 1000L,
                            thumbnailFileId = videoFile.thumbnailFileId,
                            multipartJson = videoFile.multipartJson,
                            rawFileName = videoFile.fileName
                        )
                    )
                }
            } else {
                var topics = telegramService.getForumTopics(chatInfo.id, limit = 35)
                // An empty topic list is fetched once more after 400 ms, but only for channels
                // with an official invite link, which ensureJoined may just have used.
                if (topics.isEmpty() && matchingOfficial != null && matchingOfficial.inviteLink.isNotBlank()) {
                    delay(400)
                    topics = telegramService.getForumTopics(chatInfo.id, limit = 35)
                }
                Log.i("MainViewModel", "⚡ Arranque Flash Foro ${chatInfo.title}: ${topics.size} temas cargados.")
                // Skip the forum's general topic
                topics.filter {
                    // A topic is dropped when its id is 1, when it is flagged general, or when its
                    // trimmed name equals General or #General, ignoring case.
                    it.topicId != 1 && !it.isGeneral &&
                        !it.name.trim().equals("General", ignoreCase = true) &&
                        !it.name.trim().equals("#General", ignoreCase = true)
                }.forEach { topic ->
                    val parsedTopic = TitleParser.parse(topic.name)
                    // The id joins the chat id and the topic id, so topics from different channels
                    // never share an id.
                    channelItems.add(
                        MediaItem(
                            id = "${chatInfo.id}_topic_${topic.topicId}",
                            title = parsedTopic.cleanTitle.ifEmpty { topic.name },
                            overview = if (isSagas) "Saga cinematográfica: ${topic.name}" else "Serie disponible en Telegram: ${topic.name}",
                            "",
                            "",
                            releaseYear = parsedTopic.year ?: "",
                            0.0,
                            emptyList(),
                            durationText = if (isSagas) "Saga" else "Serie",
                            isSeries = !isSagas,
                            channelName = chatInfo.title,
                            chatId = chatInfo.id,
                            isForumTopic = true,
                            topicId = topic.topicId,
                            rawFileName = topic.name
                        )
                    )
                }
                // Only series channels have their items passed to verifySeriesPilots, and only
                // after the list is complete.
                if (!isSagas) verifySeriesPilots(channelItems)
            }

            // The loop keeps holding the mutex, so this check stops cancelled work before any
            // writes to the cache.
            if (!scope.isActive) return@withLock
            val enriched = enrichListFromLocalTmdbCache(channelItems)
            // When the list is empty nothing is stored or queued, but the 100 ms pause below still
            // runs.
            if (enriched.isNotEmpty()) {
                channelMediaCacheDao.insertItems(enriched.map { it.toCacheEntity() })
                MainViewModel.isCategoryAllowedForProfile(genTitle, currentProfile)
                withContext(Dispatchers.Main) {
                    enrichAndPersistChannel(enriched, chatInfo, isSagas, isSeries, genTitle)
                }
                // At most the first 35 enriched items are queued for enrichment.
                requestEnrichment(enriched.take(35))
            }
            // Pauses between channels while still holding the lock, so another holder of
            // syncCoordinatorMutex waits through this pause as well.
            delay(100)
        }
    }
}
