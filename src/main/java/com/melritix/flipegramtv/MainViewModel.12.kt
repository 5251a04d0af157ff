package com.melritix.flipegramtv

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.melritix.flipegramtv.data.db.ChannelMediaCacheDao
import com.melritix.flipegramtv.data.db.ChannelMediaCacheEntity
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import kotlin.comparisons.compareBy
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "MainViewModel"

        private const val ACCION_CLASICO_ID = -1004296746003L
    }

    val app = application as? TeveFlipeApp
        ?: throw IllegalStateException("Application is not TeveFlipeApp")

    val telegramService: RealTelegramService = app.telegramService
    val clientManager: TelegramClientManager = app.clientManager
    val channelMediaCacheDao: ChannelMediaCacheDao = app.channelMediaCacheDao

    // ── Playlist StateFlows ────────────────────────────────────────────────────
    val _activeSeriesEpisodes = MutableStateFlow<List<EpisodeItem>>(emptyList())


    val _selectedChannelIds = MutableStateFlow<Set<Long>>(
        telegramService.getPinnedChannelIds().toSet()
    )


    val _officialChannels = MutableStateFlow<List<ManagedChannel>>(emptyList())

    suspend fun resolveNextEpisode(chatId: Long, topicId: Int, messageId: Long, currentId: String): EpisodeItem? {
        try {
            // The in-memory playlist is reused only if its first episode belongs to the requested
            // topic. This assumes the list holds a single topic.
            val episodes = if (_activeSeriesEpisodes.value.isNotEmpty() && _activeSeriesEpisodes.value.first().topicId == topicId) {
                _activeSeriesEpisodes.value
            } else {
                // Prioridad 2: Buscar en Caché Local
                val cached = channelMediaCacheDao.getEpisodesByTopic(chatId, topicId)
                if (cached.isNotEmpty()) {
                    cached.map { ent ->
                        val parsed = com.melritix.flipegramtv.data.parser.TitleParser.parse(ent.title)
                        EpisodeItem(
                            id = ent.id,
                            chatId = ent.chatId,
                            messageId = ent.messageId,
                            topicId = ent.topicId,
                            fileId = ent.fileId,
                            episodeNumber = parsed.episode ?: 0,
                            title = ent.title,
                            fileName = ent.title,
                            fileSize = ent.fileSize,
                            0,
                            durationText = ent.durationText.ifEmpty { "Vídeo" },
                            streamUrl = ent.videoStreamUrl,
                            season = parsed.season ?: 1,
                            multipartJson = ent.multipartJson
                        )
                    }
                } else {
                    // Prioridad 3: Consultar el servicio de Telegram
                    val fetched = telegramService.getTopicEpisodes(chatId, topicId)
                    if (fetched.isNotEmpty()) {
                        // Cached rows are read before being overwritten so that a multipart
                        // description already stored is kept when the freshly fetched item has
                        // none.
                        val existingMap = channelMediaCacheDao.getEpisodesByTopic(chatId, topicId).associateBy { it.id }
                        channelMediaCacheDao.insertItems(fetched.map { item ->
                            val existing = existingMap[item.id]
                            val finalMultipartJson = item.multipartJson ?: existing?.multipartJson
                            ChannelMediaCacheEntity(
                                id = item.id,
                                chatId = item.chatId,
                                messageId = item.messageId,
                                title = item.fileName.ifEmpty { item.title },
                                thumbnailPath = "",
                                durationText = item.durationText,
                                videoStreamUrl = item.streamUrl,
                                fileId = item.fileId,
                                fileSize = item.fileSize,
                                isFetched = true,
                                topicId = item.topicId,
                                multipartJson = finalMultipartJson
                            )
                        })
                    }
                    fetched
                }
            }

            if (episodes.isEmpty()) return null
            val sorted = episodes.map { item ->
                val parsed = com.melritix.flipegramtv.data.parser.TitleParser.parse(item.fileName.ifEmpty { item.title })
                // The parsed title wins over the item's own season and episode. A missing season
                // counts as season 1.
                val season = parsed.season ?: item.season ?: 1
                val episode = parsed.episode ?: item.episodeNumber
                Triple(season, episode, item)
            }.sortedWith(compareBy({ it.first }, { it.second }, { it.third.id }))

            // An episode matches on its id, or on its message id when a nonzero one is given.
            val currentIndex = sorted.indexOfFirst { (_, _, item) ->
                item.id == currentId || (messageId != 0L && item.messageId == messageId)
            }
            
            // This returns null when the current episode is not found or is the last one in the
            // list.
            return if (currentIndex >= 0 && currentIndex < sorted.size - 1) {
                sorted[currentIndex + 1].third
            } else {
                null
            }
        } catch (e: Exception) {
            android.util.Log.e("MainViewModel", "resolveNextEpisode error: ${e.message}")
            return null
        }
    }

    suspend fun resolveStreamUrl(item: MediaItem): String? {
        val fallbackMimeType = "video/x-matroska"

        // 0. Detectar metadata multiparte
        val multipartJson = item.multipartJson
        if (!multipartJson.isNullOrBlank()) {
            val serializedParts = com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper.deserializeParts(item.multipartJson)
            // A single part is not treated as multipart and falls through to the single-file path
            // below.
            if (serializedParts.size >= 2) {
                val groupId = "multipart_${item.id}"
                
                // 1. Verificar si ya existe un manifiesto registrado
                var existingManifest = com.melritix.flipegramtv.data.stream.v2.multipart.MultipartSessionRegistry.getManifest(groupId)
                
                // 2. Inspección Modular On-Demand si no está en caché
                if (existingManifest == null) {
                    when (val status = com.melritix.flipegramtv.data.stream.v2.multipart.detector.MultipartFormatDetector.inspectMultipartSet(clientManager, item, serializedParts)) {
                        is com.melritix.flipegramtv.data.stream.v2.multipart.detector.ModularInspectionOutcome.Success -> {
                            existingManifest = status.manifest
                        }
                        is com.melritix.flipegramtv.data.stream.v2.multipart.detector.ModularInspectionOutcome.Failure -> {
                            android.util.Log.w("MainViewModel", "resolveStreamUrl (Modular): inspección modular no pudo resolver '${item.title}': ${status.reason}. Intentando fallback...")
                            // CAE AL FALLBACK (Se ignora 'existingManifest')
                        }
                    }
                }

                // If inspection failed, existingManifest stays null and the item is played as one
                // ordinary file.
                if (existingManifest != null) {
                    // 3. Construir URI tdjoin:// para reproducción unificada
                    val mime = com.melritix.flipegramtv.data.stream.v3.streamType("", existingManifest.originalFileName.ifEmpty { item.title })
                    val joinedUri = com.melritix.flipegramtv.data.stream.v3.buildTeVeJoinedUri(existingManifest, mime ?: fallbackMimeType)
                    android.util.Log.i("MainViewModel", "resolveStreamUrl (V3 Multiparte): generado tdjoin URI=$joinedUri para '${item.title}'")
                    return joinedUri.toString()
                }
            }
        }


        // 4. Fallback para archivos tradicionales
        if (item.fileId == 0) {
            android.util.Log.w("MainViewModel", "resolveStreamUrl: item.fileId es 0 para '${item.title}'")
            return ""
        }

        // Si ya hay una URL HTTP local con tamaño (&size=), usarla directamente
        if (item.videoStreamUrl.isNotEmpty() && item.videoStreamUrl.startsWith("http://127.0.0.1:8081") && item.videoStreamUrl.contains("&size=")) {
            return item.videoStreamUrl
        }

        // URI tdfile:// con el tipo MIME codificado
        val mime = com.melritix.flipegramtv.data.stream.v3.streamType("", item.title) ?: fallbackMimeType
        // The MIME type is encoded for use in a query. For example, "video/x-matroska" becomes
        // "video%2Fx-matroska".
        val encodedMime = java.net.URLEncoder.encode(mime, "UTF-8")
        val fileUri = "tdfile://${item.fileId}?type=$encodedMime"
        return fileUri
    }

    fun resolveTargetCategory(channel: com.melritix.flipegramtv.data.telemetry.ManagedChannel): CategoryDestination {
        // Both the channel's own flag and the official-list check must agree. Otherwise the
        // channel is handled as personal.
        if (channel.isOfficial && isOfficialChannel(channel.id)) {
            val cat = channel.category.lowercase().trim()
            val name = channel.name.lowercase().trim()

            // The checks run in a fixed order and the first match wins. A channel named "anime
            // sagas" therefore lands in sagas, not anime.
            val isSaga = listOf("sagas", "saga").contains(cat) || name.contains("sagas")
            if (isSaga) {
                return CategoryDestination.SAGAS_OFICIALES
            }

            val isInfantil = listOf("kids", "infantil").contains(cat) || name.contains("infantil") || name.contains("kids")
            if (isInfantil) {
                return CategoryDestination.INFANTIL_CONDICIONAL
            }
            
            val isAnime = cat == "anime" || name.contains("anime")
            if (isAnime) {
                return CategoryDestination.ANIME_CONDICIONAL
            }
            
            // This channel id goes to conciertos whatever its name, unless an earlier check
            // already matched it.
            val isConcierto = listOf("musica", "conciertos").contains(cat) || name.contains("concierto") || channel.id == ACCION_CLASICO_ID
            if (isConcierto) {
                return CategoryDestination.CONCIERTOS_CONDICIONAL
            }
            
            // Any forum channel that got this far counts as a series.
            val isSerie = listOf("serie", "series").contains(cat) || channel.isForum || name.contains("series")
            if (isSerie) {
                return CategoryDestination.SERIES_OFICIALES
            }
            
            // El resto va a Películas
            return CategoryDestination.PELICULAS_OFICIALES
        } else {
            // Canales personales
            if (channel.isForum) {
                // Regla: multi-topic / canales tipo foro -> Colecciones Personales
                return CategoryDestination.COLECCIONES_PERSONALES
            } else {
                // Resto -> Videos Personales
                return CategoryDestination.VIDEOS_PERSONALES
            }
        }
    }

    fun resolveTargetChatIdFromChip(chip: String?): Long? {
        if (chip.isNullOrBlank()) return null
        
        // 1. Intentar parsear ID directamente si viene en formato "Nombre (ID)"
        if (chip.contains("(") && chip.endsWith(")")) {
            // "Canal (123)" gives "123". If the text is not a number, the name search below is
            // used instead.
            val idStr = chip.substringAfterLast("(").removeSuffix(")")
            idStr.toLongOrNull()?.let { return it }
        }
        
        // 2. Si no, buscar por nombre en la lista de oficiales
        val list = _officialChannels.value.ifEmpty { com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS }
        return list.find { ch -> 
            val cleanName = ch.name.replace(" - TeVeFLIPE", "").trim()
            // Coincidencia flexible: c = chip, n = nombre
            chip.contains(cleanName, ignoreCase = true) || cleanName.contains(chip.replace("🎬", "").replace("📺", "").trim(), ignoreCase = true)
        }?.id
    }

    fun saveChannelCursor(chatId: Long, lastMessageId: Long) {
        // Zero or negative ids are never saved, because 0 is the "unset" marker.
        if (lastMessageId <= 0) return
        val prefs = app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
        val key = "last_scanned_message_id_$chatId"
        val currentSaved = prefs.getLong(key, 0L)
        
        // The stored cursor only ever moves to a lower message id, so it keeps the oldest message
        // reached so far. A stored 0 means nothing has been saved yet. For example, with 500
        // saved, 420 replaces it but 610 is ignored.
        if (currentSaved == 0L || lastMessageId < currentSaved) {
            prefs.edit().putLong(key, lastMessageId).apply()
            android.util.Log.d(TAG, "💾 Canal $chatId cursor histórico actualizado a $lastMessageId")
        }
    }

    fun saveChannelIds(ids: Set<Long>) {
        // The flow and visibility flags update right away. The apply() write happens in the
        // background, so the stored set may briefly lag behind.
        _selectedChannelIds.value = ids
        updateVisibilityFlags(ids)
        // Guardado inmediato asíncrono
        val prefs = app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
        prefs.edit().putStringSet("selected_channel_ids", ids.map { it.toString() }.toSet()).apply()
        android.util.Log.i(TAG, "saveChannelIds: Guardado inmediato (selected_channel_ids) -> $ids")
    }

}
