/*
 * Runs one manual sync pass for a sync generation, first over the channels that are both selected
 * and targeted, then refreshes the in-memory caches and sets a status text. Each channel is
 * handled under syncCoordinatorMutex and goes down one of two paths. Plain video channels get a
 * delta fetch from a message offset and advance their last synced id. Saga, series and forum
 * channels instead turn each valid topic into one item. Every stage compares syncGen against
 * syncGeneration, so a newer generation makes this pass stop writing results and stop touching the
 * shared status flags.
 */
package com.melritix.flipegramtv

import android.util.Log
import com.melritix.flipegramtv.data.db.toCacheEntity
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.triggerManualSyncJob(
    syncGen: Long,
    previousJob: Job?
) {
    // Running totals shared across all channels and both paths; the final status text is built
    // from them.
    val added = object {
        var count = 0
    }
    val deleted = object {
        var count = 0
    }
    try {
        // Expired deletions are purged before any channel work, and what this returns counts
        // toward the deleted total.
        deleted.count += purgeExpiredDeleted()

        // Margen breve (2,5 s) para el job previo antes de continuar.
        kotlinx.coroutines.withTimeoutOrNull(2500) {
            // On timeout withTimeoutOrNull returns null instead of throwing, so the sync goes on
            // even if the previous job is still winding down.
            previousJob?.cancelAndJoin()
        }

        val activeSets = _selectedChannelIds.value
        // The last targeted channels win when there are any; otherwise the filtered user channels
        // are used. Either way only the ids in the selected set survive the filter.
        val sourceChannels = if (lastTargetChannels.isNotEmpty()) lastTargetChannels else filteredUserChannels.value
        val targetToSync = sourceChannels.filter { it.id in activeSets }
        
        Log.i("MainViewModel", "triggerManualSync: Iniciando delta sync manual (gen=$syncGen) para ${targetToSync.size} canales activos...")
        
        for (ci in targetToSync) {
            // These checks run before waiting on the mutex, so a cancelled or outdated pass does
            // not queue for the lock.
            if (!currentCoroutineContext().isActive) break
            if (syncGen != syncGeneration.get()) break
            syncCoordinatorMutex.withLock {
                // Checked again once the lock is held, because cancellation or a new generation
                // can arrive while waiting. Returning here skips only this channel, and the loop
                // then breaks on its next check.
                if (!currentCoroutineContext().isActive) return@withLock
                if (syncGen != syncGeneration.get()) return@withLock
                // Saga takes precedence: a channel that is a saga is never also tested as series.
                val isSaga = isSagasChannel(ci.id, ci.title)
                val isSeries = !isSaga && isSeriesChannel(ci.id, ci.title)
                checkAndSeedSyncState(ci.id)
                // Only channels that are neither saga, series nor forum use the message-delta
                // path.
                if (!isSeries && !isSaga && !ci.isForum) {
                    // 1. Obtener el último mensaje sincronizado y purgar eliminados
                    val lastId = getLastSyncedMsgId(ci.id)
                    // An exception here is logged per channel, so one failing channel does not
                    // stop the others.
                    try {
                        deleted.count += reconcilePlainChannelDeletions(ci.id, ci.title)
                        
                        // 2. Calcular offsetId con un margen fijo por debajo del último ID sincronizado.
                        val safeOffsetId = maxOf(0L, lastId - (30L * 1024 * 1024))
                        
                        // 3. Delta Sync
                        val result = telegramService.getChannelVideosDelta(ci.id, safeOffsetId, 300)
                        // The fetch returns a pair: the sanitized videos and the highest message
                        // id seen.
                        val sanitized = result.first
                        val highestMsgId = result.second
                        
                        // With no videos the last synced id is left unchanged.
                        if (sanitized.isNotEmpty()) {
                            val newItems = sanitized.map { tgVideo ->
                                val safeFileName = tgVideo.fileName.ifEmpty { "video.mp4" }
                                val encodedName = java.net.URLEncoder.encode(safeFileName, "UTF-8")
                                // A non-blank multipart manifest selects the multipart endpoint.
                                // Otherwise the single-file endpoint is used with file id, size
                                // and encoded name.
                                val streamUrl = if (!tgVideo.multipartJson.isNullOrBlank()) {
                                    val encodedManifest = java.net.URLEncoder.encode(tgVideo.multipartJson, "UTF-8")
                                    "http://127.0.0.1:8081/stream_multipart?manifest=$encodedManifest"
                                } else {
                                    "http://127.0.0.1:8081/stream?file_id=${tgVideo.fileId}&size=${tgVideo.fileSize}&name=$encodedName"
                                }
                                val parsed = TitleParser.parse(tgVideo.fileName)
                                val poster = ""
                                val backdrop = ""
                                val finalTitle = parsed.cleanTitle.ifEmpty { tgVideo.fileName }
                                val description = tgVideo.caption.ifEmpty { "Vídeo desde Telegram." }
                                val rating = 0.0
                                val year = parsed.year ?: ""
                                // Integer division: 59 seconds gives 0, so the label is
                                // "Película", while 125 seconds gives "2m".
                                val sourceLabel = if ((tgVideo.durationSeconds / 60) > 0) "${tgVideo.durationSeconds / 60}m" else "Película"

                                // The id joins chat id and message id, so the same message always
                                // maps to the same item id.
                                MediaItem(
                                    id = "${tgVideo.chatId}_${tgVideo.messageId}",
                                    title = finalTitle,
                                    overview = description,
                                    posterUrl = poster,
                                    backdropUrl = backdrop,
                                    releaseYear = year,
                                    rating = rating,
                                    genres = emptyList(),
                                    durationText = sourceLabel,
                                    isSeries = false,
                                    channelName = ci.title,
                                    videoStreamUrl = streamUrl,
                                    chatId = tgVideo.chatId,
                                    messageId = tgVideo.messageId,
                                    fileId = tgVideo.fileId,
                                    fileSize = tgVideo.fileSize,
                                    durationMs = tgVideo.durationSeconds * 1000L,
                                    thumbnailFileId = tgVideo.thumbnailFileId,
                                    multipartJson = tgVideo.multipartJson,
                                    rawFileName = tgVideo.fileName
                                )
                            }

                            val enriched = enrichListFromLocalTmdbCache(newItems)
                            
                            channelMediaCacheDao.insertItems(enriched.map { it.toCacheEntity() })
                            
                            // This only runs after the insert succeeds. If the insert throws, the
                            // old id stays and the next sync fetches the same range again.
                            updateLastSyncedMsgId(ci.id, highestMsgId)
                            // Counts every fetched video, including any that were already cached.
                            added.count += sanitized.size
                        }
                    } catch (e: Exception) {
                        Log.w("MainViewModel", "Error manual sync cine ${ci.title}: ${e.message}")
                    }
                } else {
                    // Canales de sagas, series o foros: cada tema válido es un elemento.
                    try {
                        val result = reconcileForumDeletions(ci.id, ci.title)
                        deleted.count += result.purgedCount
                        val validTopics = result.validTopics
                        // When no topics come back, insertion is skipped. Any purge done by
                        // reconcileForumDeletions has already been counted.
                        if (validTopics.isEmpty()) {
                            Log.w("MainViewModel", "triggerManualSync Foro ${ci.title}: 0 temas válidos recibidos de Telegram. Abortando ingesta por seguridad.")
                        } else {
                            val newItems = validTopics.map { topic ->
                                val parsed = TitleParser.parse(topic.name)
                                val finalTitle = parsed.cleanTitle.ifEmpty { topic.name }
                                val description = if (isSaga) {
                                    "Saga cinematográfica: ${topic.name}"
                                } else {
                                    "Serie disponible en Telegram: ${topic.name}"
                                }
                                val year = parsed.year ?: ""

                                // Topic items get an id of channel id plus topic id, for example
                                // channel 42 and topic 7 give "42_topic_7". isSeries is true for
                                // series and forum topics but false for sagas.
                                MediaItem(
                                    id = "${ci.id}_topic_${topic.topicId}",
                                    title = finalTitle,
                                    overview = description,
                                    posterUrl = "",
                                    backdropUrl = "",
                                    releaseYear = year,
                                    rating = 0.0,
                                    genres = emptyList(),
                                    durationText = if (isSaga) "Saga" else "Serie",
                                    isSeries = !isSaga,
                                    channelName = ci.title,
                                    chatId = ci.id,
                                    isForumTopic = true,
                                    topicId = topic.topicId,
                                    rawFileName = topic.name
                                )
                            }

                            val enriched = enrichListFromLocalTmdbCache(newItems)

                            channelMediaCacheDao.insertItems(enriched.map { it.toCacheEntity() })

                            added.count += enriched.size
                        }
                    } catch (e: Exception) {
                        Log.w("MainViewModel", "Error manual sync foro ${ci.title}: ${e.message}")
                    }
                }
            }
        }

        // Caches are refreshed and the status is set only if this pass is still current and
        // active.
        if (currentCoroutineContext().isActive && syncGen == syncGeneration.get()) {
            // Both section caches are emptied before the cold disk cache is reloaded, so sections
            // are rebuilt from the newly inserted items.
            sectionItemsCache.clear()
            derivedSectionCache.clear()
            loadColdDiskCache()
            _manualSyncStatusText.value = "${added.count} nuevos, ${deleted.count} eliminados"
            // Vuelve al hilo principal con el recuento de elementos añadidos.
            withContext(Dispatchers.Main) {
                added.count
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is logged and not rethrown, so the caller sees a normal return.
        Log.d("MainViewModel", "triggerManualSync: Cancelado limpiamente (gen=$syncGen).")
    } catch (e: Exception) {
        Log.e("MainViewModel", "Error en triggerManualSync (gen=$syncGen)", e)
        // The error text is shown only if no newer generation has taken over the status.
        if (syncGen == syncGeneration.get()) _manualSyncStatusText.value = "Error al sincronizar canales"
    } finally {
        // Only the current generation clears the syncing flag. A newer pass keeps ownership of the
        // flag and the text.
        if (syncGen == syncGeneration.get()) {
            _isManualSyncing.value = false
            // In a cancelled coroutine this delay throws at once, so the text is cleared only
            // after an uncancelled pass. The text is also kept if a new sync has started within
            // the 4 seconds.
            delay(4000)
            if (syncGen == syncGeneration.get() && !_isManualSyncing.value) {
                _manualSyncStatusText.value = null
            }
        }
    }
}
