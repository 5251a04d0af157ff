/*
 * Synchronizes one channel's media list into the Room channel cache, choosing between a
 * forum-topic path and a plain-video path, and between a delta pass and a full sweep. The choice
 * depends on the channel kind and on whether it has synced before. run holds the model's
 * coordinator mutex for the whole job, so jobs run one at a time, and it rechecks scope.isActive
 * and the captured syncGen in batch callbacks and before status writes. Once the generation moves
 * on, the job stops writing rows and statuses. Parsed titles feed MediaItem rows, which are
 * enriched from the local TMDB cache where the path does so, written through channelMediaCacheDao,
 * and then reported through lifecycle states, sync status, trace logs or a main-thread UI update.
 */
package com.melritix.flipegramtv

import android.util.Log
import com.melritix.flipegramtv.data.db.toCacheEntity
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.telegram.TelegramChatInfo
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Job de sincronía de un canal: barrido completo si no hay sincronía previa, delta en caso contrario.
 *
 * Se crea un [ChannelFullSyncJob] por canal y se ejecuta bajo el mutex coordinador de
 * sincronía de MainViewModel. Todo el estado compartido vive en [model].
 */
internal class ChannelFullSyncJob(
    private val model: MainViewModel,
    private val syncGen: Long,
    private val channel: TelegramChatInfo,
    private val isLowRam: Boolean
) {
    /**
     * Ejecuta la sincronía del canal tomando [MainViewModel.syncCoordinatorMutex].
     * @param scope CoroutineScope del job; se consulta para abortar si ya no está activo.
     */
    suspend fun run(scope: CoroutineScope) {
        val emptyGenres = emptyList<String>()
        val m = model   // referencia corta para legibilidad

        m.syncCoordinatorMutex.withLock {
            // A job cancelled while it waited for the mutex leaves without touching any state.
            if (!scope.isActive) return
            // Doble check después de adquirir el lock: si se invalidó mientras esperábamos, abortar.
            if (syncGen != m.syncGeneration.get()) return
            val chatId = channel.id
            // Sagas is checked first and takes priority, so a channel matching both checks is
            // handled as a saga, and isSeries is only true for a non-saga channel.
            val isSagas = m.isSagasChannel(chatId, channel.title)
            val isSeries = !isSagas && m.isSeriesChannel(chatId, channel.title)
            // This single answer picks the delta path or the full sweep for both the forum branch
            // and the plain-channel branch below.
            val hasSyncedBefore = m.checkAndSeedSyncState(chatId)

            // Series channels, saga channels and any forum channel are all built from forum
            // topics, with one item per topic rather than one per video message.
            if (isSeries || isSagas || channel.isForum) {
                try {
                    if (hasSyncedBefore) {
                        // Deleted topics are reconciled before rows are written, and only the
                        // topics it reports as valid are mapped and saved.
                        val reconciliation = m.reconcileForumDeletions(chatId, channel.title)
                        m.setChannelSyncLifecycleState(channel.id, ChannelSyncLifecycleState.CHECKING)
                        MainViewModel.logSyncTrace(channel.id, "telegram_delta_started", "forum topics check")
                        val validTopics = reconciliation.validTopics
                        MainViewModel.logSyncTrace(channel.id, "messages_received", "validTopics=${validTopics.size}")
                        // Each topic maps to a stable id such as "-100123_topic_7" for chat
                        // -100123 and topic 7, so a later sync overwrites the same row. The title
                        // falls back to the raw topic name when the parser leaves it empty.
                        val topicItems = validTopics.map { topic ->
                            val parsed = TitleParser.parse(topic.name)
                            MediaItem(
                                id = "${channel.id}_topic_${topic.topicId}",
                                title = parsed.cleanTitle.ifEmpty { topic.name },
                                overview = if (isSagas) "Saga cinematográfica: ${topic.name}" else "Serie disponible en Telegram: ${topic.name}",
                                posterUrl = "",
                                backdropUrl = "",
                                releaseYear = parsed.year ?: "",
                                rating = 0.0,
                                genres = emptyGenres,
                                durationText = if (isSagas) "Saga" else "Serie",
                                isSeries = !isSagas,
                                channelName = channel.title,
                                chatId = channel.id,
                                isForumTopic = true,
                                topicId = topic.topicId,
                                rawFileName = topic.name
                            )
                        }
                        MainViewModel.logSyncTrace(channel.id, "items_parsed", "topics=${topicItems.size}")
                        // Rows are enriched from the locally cached TMDB data before insert, so an
                        // existing match is not replaced by the bare parsed title.
                        val enrichedTopicItems = m.enrichListFromLocalTmdbCache(topicItems)
                        m.channelMediaCacheDao.insertItems(enrichedTopicItems.map { it.toCacheEntity() })
                        MainViewModel.logSyncTrace(channel.id, "room_committed", "topics saved=${enrichedTopicItems.size}")
                        // Both section caches are cleared after the Room write, so sections are
                        // rebuilt from the new rows instead of being served from before the sync.
                        m.sectionItemsCache.clear()
                        m.derivedSectionCache.clear()
                        m.setChannelSyncLifecycleState(channel.id, ChannelSyncLifecycleState.UPDATED)
                        MainViewModel.logSyncTrace(channel.id, "ui_refreshed", "forum delta complete")
                        // The delta path records lifecycle states only and does not call
                        // setChannelSyncStatus.
                        Log.i("MainViewModel", "⚡ Delta Sync ${if (isSagas) "Sagas" else "Serie"} ${channel.title}: ${validTopics.size} temas verificados/actualizados en Room (< 200 ms).")
                    } else {
                        var totalTopicsSynced = 0
                        // The delay between batches grows when the user is navigating and on
                        // low-RAM devices. For example, navigating on a low-RAM device gives 1200
                        // ms, and an idle normal device gives 200 ms.
                        val batchDelay = if (m.isNavigating()) (if (isLowRam) 1200L else 500L) else (if (isLowRam) 400L else 200L)
                        // Topics arrive in batches through the callback, and each batch is written
                        // to Room as it comes, not collected first.
                        m.telegramService.getForumTopics(chatId, 5000, batchDelay) { topics ->
                            if (!scope.isActive || syncGen != m.syncGeneration.get()) return@getForumTopics
                            val items = topics.map { topic ->
                                val parsed = TitleParser.parse(topic.name)
                                MediaItem(
                                    id = "${channel.id}_topic_${topic.topicId}",
                                    title = parsed.cleanTitle.ifEmpty { topic.name },
                                    overview = if (isSagas) "Saga cinematográfica: ${topic.name}" else "Serie disponible en Telegram: ${topic.name}",
                                    posterUrl = "",
                                    backdropUrl = "",
                                    releaseYear = parsed.year ?: "",
                                    rating = 0.0,
                                    genres = emptyGenres,
                                    durationText = if (isSagas) "Saga" else "Serie",
                                    isSeries = !isSagas,
                                    channelName = channel.title,
                                    chatId = channel.id,
                                    isForumTopic = true,
                                    topicId = topic.topicId,
                                    rawFileName = topic.name
                                )
                            }
                            // Unlike the delta path, these rows are inserted without TMDB
                            // enrichment and without clearing the section caches.
                            m.channelMediaCacheDao.insertItems(items.map { it.toCacheEntity() })
                            totalTopicsSynced += topics.size
                        }
                        // Once getForumTopics returns, COMPLETED is recorded with the number of
                        // topics from batches that were written, if this job is still active and current.
                        if (scope.isActive && syncGen == m.syncGeneration.get()) {
                            m.setChannelSyncStatus(chatId, MainViewModel.ChannelSyncStatus.COMPLETED, totalTopicsSynced.toLong())
                        }
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it reaches the coroutine machinery instead of
                    // being logged as a sync error below.
                    throw e
                } catch (e: Exception) {
                    // Any other exception in the forum path is logged. A failed full sweep is
                    // recorded as ERROR while this job is still current; a failed delta keeps its
                    // status, so the next run tries the delta again.
                    Log.w("MainViewModel", "Error en sync foro ${channel.title}: ${e.message}")
                    if (!hasSyncedBefore && syncGen == m.syncGeneration.get()) {
                        m.setChannelSyncStatus(chatId, MainViewModel.ChannelSyncStatus.ERROR, 0L)
                    }
                }
            } else {
                // Delta sync rápido para películas nuevas
                val lastSyncedMsgId = m.getLastSyncedMsgId(chatId)
                // A delta pass needs both a previous sync and a positive stored message id, and
                // otherwise the channel takes the full sweep below. The plain-channel deletion
                // reconciliation runs outside the try block that follows.
                if (hasSyncedBefore && lastSyncedMsgId > 0) {
                    m.reconcilePlainChannelDeletions(chatId, channel.title)
                    // The lower bound is lastSyncedMsgId minus 31457280, clamped at 0. For
                    // example, a lastSyncedMsgId of 40000000 gives 8542720, and any value up to
                    // 31457280 gives 0.
                    val sinceId = kotlin.math.max(0L, lastSyncedMsgId - 30L * 1024L * 1024L)
                    try {
                        m.setChannelSyncLifecycleState(channel.id, ChannelSyncLifecycleState.CHECKING)
                        MainViewModel.logSyncTrace(channel.id, "telegram_delta_started", "lastSyncedMsgId=$sinceId")
                        // The call returns the new files along with the highest message id it
                        // read. That id later advances the stored cursor.
                        val (recentFiles, newHighestReadId) = m.telegramService.getChannelVideosDelta(
                            targetChatId = channel.id,
                            sinceMsgId = sinceId,
                            targetCount = 2000
                        )
                        MainViewModel.logSyncTrace(channel.id, "messages_received", "count=${recentFiles.size}")

                        // With no new files, the channel goes straight to UPDATED, and neither
                        // Room nor the cursor is touched.
                        if (recentFiles.isEmpty()) {
                            m.setChannelSyncLifecycleState(channel.id, ChannelSyncLifecycleState.UPDATED)
                            Log.i("MainViewModel", "⚡ Delta Sync Cine ${channel.title}: 0 películas nuevas. Finalizado en < 200 ms.")
                        } else {
                            // Each video message gets the id "chatId_messageId". Its duration uses
                            // integer minutes: 5399 s gives 89 and "89m", while 59 s gives 0 and
                            // the label "Película".
                            val recentItems = recentFiles.map { file ->
                                val id = "${file.chatId}_${file.messageId}"
                                val parsed = TitleParser.parse(file.fileName)
                                val runtimeMin = file.durationSeconds / 60
                                // An empty file name is replaced by "video.mp4" only for the
                                // URL-encoded name. The item's title and rawFileName still use the
                                // original name.
                                val fileNameSafe = file.fileName.ifEmpty { "video.mp4" }
                                val encName = java.net.URLEncoder.encode(fileNameSafe, "UTF-8")
                                // A non-blank multipart manifest selects the multipart loopback
                                // endpoint with the manifest URL-encoded. Otherwise the
                                // single-file endpoint gets the file id, size and encoded name.
                                val playUrl = if (!file.multipartJson.isNullOrBlank()) {
                                    "http://127.0.0.1:8080/stream_multipart?manifest=" + java.net.URLEncoder.encode(file.multipartJson, "UTF-8")
                                } else {
                                    "http://127.0.0.1:8080/stream?file_id=${file.fileId}&size=${file.fileSize}&name=$encName"
                                }
                                MediaItem(
                                    id = id,
                                    title = parsed.cleanTitle.ifEmpty { file.fileName },
                                    overview = file.caption.ifEmpty { "Vídeo desde Telegram." },
                                    posterUrl = "",
                                    backdropUrl = "",
                                    releaseYear = parsed.year ?: "",
                                    rating = 0.0,
                                    genres = emptyGenres,
                                    durationText = if (runtimeMin > 0) "${runtimeMin}m" else "Película",
                                    isSeries = false,
                                    channelName = channel.title,
                                    videoStreamUrl = playUrl,
                                    chatId = file.chatId,
                                    messageId = file.messageId,
                                    fileId = file.fileId,
                                    fileSize = file.fileSize,
                                    durationMs = file.durationSeconds * 1000L,
                                    thumbnailFileId = file.thumbnailFileId,
                                    multipartJson = file.multipartJson,
                                    rawFileName = file.fileName
                                )
                            }
                            // SYNCING is set only when there are new items to persist.
                            m.setChannelSyncLifecycleState(channel.id, ChannelSyncLifecycleState.SYNCING)

                            // Cargar los metadatos TMDB cacheados localmente en Room
                            val enrichedRecentItems = m.enrichListFromLocalTmdbCache(recentItems)

                            // Guardar los items en la caché de canal de Room
                            m.channelMediaCacheDao.insertItems(enrichedRecentItems.map { it.toCacheEntity() })
                            // Multipart folding for this channel runs after the new rows are in
                            // Room, so it sees them.
                            m.foldAndPersistMultipartInRoom(listOf(channel.id))
                            MainViewModel.logSyncTrace(channel.id, "room_committed", "count=${enrichedRecentItems.size}")
                            // The stored cursor only moves forward, and a returned id at or below
                            // the old value leaves it unchanged.
                            if (newHighestReadId > lastSyncedMsgId) {
                                m.updateLastSyncedMsgId(chatId, newHighestReadId)
                                MainViewModel.logSyncTrace(channel.id, "cursor_committed", "newHighestId=$newHighestReadId")
                            }

                            m.setChannelSyncLifecycleState(channel.id, ChannelSyncLifecycleState.UPDATED)
                            MainViewModel.logSyncTrace(channel.id, "ui_refreshed", "delta sync completado")
                            // The new items are handed to the UI on the main dispatcher, after
                            // Room and the cursor are committed.
                            withContext(Dispatchers.Main) {
                                m.applyChannelDeltaItems(channel, enrichedRecentItems)
                            }
                            Log.i("MainViewModel", "⚡ Delta Sync Cine ${channel.title}: ${recentFiles.size} películas nuevas insertadas en Room y actualizadas en UI.")
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A failed delta is only logged, with no status or cursor change, so the
                        // next run repeats the delta from the same stored id.
                        Log.w("MainViewModel", "Error en delta sync cine ${channel.title}: ${e.message}")
                    }
                } else {
                    // A stored cursor of 0 or 1 restarts the sweep from 0, and any larger value
                    // resumes there. For example, 5 stays 5.
                    val startFromId = m.getChannelCursor(chatId).takeIf { it > 1L } ?: 0L

                    // The flag is shared by reference with onChannelCursorUpdate, which may set it
                    // from the cursor callback. It is read after the sweep returns to decide
                    // between COMPLETED and INTERRUPTED.
                    val reachedEnd = Ref.BooleanRef()
                    var count = 0L
                    // IN_PROGRESS with a count of 0 is recorded before the first batch, so a sweep
                    // that never finishes is visible in the status.
                    m.setChannelSyncStatus(chatId, MainViewModel.ChannelSyncStatus.IN_PROGRESS, 0L)

                    try {
                        // The arguments are an upper bound of 50000, the start id, the same
                        // navigation and RAM-based delay as the forum path, and a batch size of 50
                        // on low-RAM devices or 100 otherwise. The first callback receives the
                        // files and the second receives cursor progress.
                        m.telegramService.getChannelVideosFast(
                            chatId, 50000, startFromId,
                            if (m.isNavigating()) (if (isLowRam) 1200L else 500L) else (if (isLowRam) 400L else 200L),
                            if (isLowRam) 50 else 100,
                            { files ->
                                if (scope.isActive && syncGen == m.syncGeneration.get()) {
                                    val items = files.map { file ->
                                        val parsed = TitleParser.parse(file.fileName)
                                        val runtimeMin = file.durationSeconds / 60
                                        val encName = java.net.URLEncoder.encode(file.fileName.ifEmpty { "video.mp4" }, "UTF-8")
                                        val playUrl = if (!file.multipartJson.isNullOrBlank()) "http://127.0.0.1:8080/stream_multipart?manifest=${java.net.URLEncoder.encode(file.multipartJson, "UTF-8")}" else "http://127.0.0.1:8080/stream?file_id=${file.fileId}&size=${file.fileSize}&name=$encName"
                                        // The row is built the same way as in the delta branch
                                        // above: same id format, title and caption fallbacks,
                                        // duration label and loopback play URL.
                                        MediaItem(id = "${file.chatId}_${file.messageId}", title = parsed.cleanTitle.ifEmpty { file.fileName }, overview = file.caption.ifEmpty { "Vídeo desde Telegram." }, posterUrl = "", backdropUrl = "", releaseYear = parsed.year ?: "", rating = 0.0, genres = emptyGenres, durationText = if (runtimeMin > 0) "${runtimeMin}m" else "Película", isSeries = false, channelName = channel.title, videoStreamUrl = playUrl, chatId = file.chatId, messageId = file.messageId, fileId = file.fileId, fileSize = file.fileSize, durationMs = file.durationSeconds * 1000L, thumbnailFileId = file.thumbnailFileId, multipartJson = file.multipartJson, rawFileName = file.fileName)
                                    }
                                    // As in the delta branch, the locally cached TMDB metadata is
                                    // loaded first, so a row already enriched keeps its TMDB title
                                    // and overview instead of the file name and caption.
                                    m.channelMediaCacheDao.insertItems(m.enrichListFromLocalTmdbCache(items).map { it.toCacheEntity() })
                                    // count adds up the files of the written batches and becomes
                                    // the count in the final status.
                                    count += files.size
                                }
                            },
                            { lastId, completed ->
                                // The cursor and reachedEnd are only set while this job is still
                                // active and current. Otherwise reachedEnd stays false and the
                                // sweep is recorded as INTERRUPTED.
                                m.onChannelCursorUpdate(scope, syncGen, channel, reachedEnd, lastId, completed)
                            }
                        )
                        // The final status is written only if no newer generation has started.
                        // COMPLETED needs the end flag, and every other finish becomes INTERRUPTED
                        // with the same count.
                        if (syncGen == m.syncGeneration.get()) {
                            if (reachedEnd.element) {
                                m.setChannelSyncStatus(chatId, MainViewModel.ChannelSyncStatus.COMPLETED, count)
                            } else {
                                m.setChannelSyncStatus(chatId, MainViewModel.ChannelSyncStatus.INTERRUPTED, count)
                            }
                        }
                    } catch (e: CancellationException) {
                        // Cancellation during the sweep is logged and, while this generation is
                        // current, recorded as PAUSED with a count of 0.
                        Log.d("MainViewModel", "Sincronización canal ${channel.title} cancelada.")
                        if (syncGen == m.syncGeneration.get()) {
                            m.setChannelSyncStatus(chatId, MainViewModel.ChannelSyncStatus.PAUSED, 0L)
                        }
                    } catch (e: Exception) {
                        // Any other failure is logged and, while current, recorded as ERROR with a
                        // count of 0.
                        Log.w("MainViewModel", "Error en initial full sync canal ${channel.title}: ${e.message}")
                        if (syncGen == m.syncGeneration.get()) {
                            m.setChannelSyncStatus(chatId, MainViewModel.ChannelSyncStatus.ERROR, 0L)
                        }
                    }
                }
            }
        }
    }
}
