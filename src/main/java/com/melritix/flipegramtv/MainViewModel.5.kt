package com.melritix.flipegramtv

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melritix.flipegramtv.data.db.ChannelMediaCacheDao
import com.melritix.flipegramtv.data.db.ChannelMediaCacheEntity
import com.melritix.flipegramtv.data.db.FavoriteDao
import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import com.melritix.flipegramtv.data.telegram.TelegramChatInfo
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import com.melritix.flipegramtv.data.telemetry.UserProfile
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val channelMediaCacheDao: ChannelMediaCacheDao = (application as FlipegramTVApplication).database.channelMediaCacheDao()
    val watchProgressDao: WatchProgressDao = (application as FlipegramTVApplication).database.watchProgressDao()
    val favoriteDao: FavoriteDao = (application as FlipegramTVApplication).database.favoriteDao()
    val telegramService: RealTelegramService = RealTelegramService(application)

    val _currentScreen = MutableStateFlow(AppScreen.SPLASH_LOADING)
    val _categories = MutableStateFlow<List<MediaCategory>>(emptyList())
    val _newChannelAnnouncement = MutableStateFlow<NewChannelAnnouncement?>(null)
    val _officialChannels = MutableStateFlow<List<ManagedChannel>>(emptyList())
    var activeSyncJob: Job? = null
    val syncGeneration = AtomicLong(0L)

    fun filterChannelsForProfile(
        allDiscoveredChats: List<TelegramChatInfo>,
        profile: UserProfile
    ): ArrayList<TelegramChatInfo> {
        // An empty remote list falls back to the built-in channels, so official entries are always
        // added first.
        val officialChannels = _officialChannels.value.ifEmpty {
            FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS
        }
        // Empty normalized names are dropped, so chats without a usable title never match or get
        // excluded by name.
        val targetTitlesNormalized = officialChannels.map { normalizeForMatch(it.name) }.filter { it.isNotEmpty() }.toSet()

        // Priorizamos siempre añadir los canales oficiales de nuestra lista remota
        val filteredChats = officialChannels.map { off ->
            val normTarget = normalizeForMatch(off.name)
            // A discovered chat counts as this official channel if the ids are equal, if they
            // agree after dropping the sign and a leading "100", or if the normalized titles
            // match. For example -1001234567 and 1234567 both reduce to "1234567".
            val existingChat = allDiscoveredChats.find { tc ->
                tc.id == off.id ||
                abs(tc.id).toString().removePrefix("100") == abs(off.id).toString().removePrefix("100") ||
                (normTarget.isNotEmpty() && normalizeForMatch(tc.title) == normTarget)
            }

            val officialAvatar = telegramService.getOfficialAvatar(off.id)
            // The merged entry takes the official id and name and keeps the discovered type. The
            // official avatar is used only when no photo is known.
            if (existingChat != null) {
                // Fusionamos: preservamos el tipo original y la foto si se conoce, pero forzamos isForum desde Firebase
                existingChat.copy(
                    id = off.id,
                    title = off.name,
                    photoUrl = existingChat.photoUrl ?: officialAvatar,
                    isForum = off.isForum
                )
            } else {
                TelegramChatInfo(
                    id = off.id,
                    title = off.name,
                    type = if (off.isForum) "forum" else "channel",
                    photoUrl = officialAvatar,
                    isForum = off.isForum
                )
            }
        }

        // Un canal ya está cubierto si su ID exacto coincide, O si su ID sin el prefijo "100" coincide con alguno de los oficiales,
        // O si su nombre normalizado coincide exactamente con alguno de los canales oficiales (evita duplicados cruzados).
        val excludedIds = officialChannels.map { it.id }.toSet()
        // Same reduction as the match above, so a discovered chat already merged into an official
        // entry is not listed a second time.
        val excludedRawIds = officialChannels.map { abs(it.id).toString().removePrefix("100") }.toSet()

        val filteredAdditional = allDiscoveredChats.filter { chat ->
            chat.id !in excludedIds &&
            abs(chat.id).toString().removePrefix("100") !in excludedRawIds &&
            normalizeForMatch(chat.title) !in targetTitlesNormalized
        }

        // Official entries pass through this filter too, so one with a blank name, the literal
        // title "null" or id 0 is dropped. Official entries stay ahead of the other chats.
        val result = (filteredChats + filteredAdditional).filterTo(ArrayList()) { it.title.isNotBlank() && it.title != "null" && it.id != 0L }
        return result
    }

    /**
     * Marks the topics and episodes deleted with one shared timestamp. It then removes the
     * favorites and watch progress for those topics and reconciles storage on the main thread.
     * keptTopicCount is only logged. Returns the number of topics marked.
     */
    suspend fun executeForumSoftDelete(chatId: Long, chatTitle: String, deletedTopicIds: List<Int>, keptTopicCount: Int): Int {
        val timestamp = System.currentTimeMillis()
        Log.i("MainViewModel", "Reconciliación foro $chatTitle: Marcando ${deletedTopicIds.size} temas eliminados (soft delete).")
        channelMediaCacheDao.markTopicsAndEpisodesDeleted(chatId, deletedTopicIds, timestamp)

        // Limpiamos dependencias asociadas
        val favIds = deletedTopicIds.map { "${chatId}_topic_$it" }
        // Topic favorite ids follow "<chatId>_topic_<topicId>", e.g. chat 42 and topic 7 give
        // "42_topic_7".
        favoriteDao.deleteFavorites(favIds)

        watchProgressDao.deleteByTopics(chatId, deletedTopicIds)
        withContext(Dispatchers.Main) {
            com.melritix.flipegramtv.data.storage.StorageManager.reconcileTopicsOnMain(deletedTopicIds, getApplication<Application>(), chatId)
        }
        Log.i("MainViewModel", "Reconciliación foro $chatTitle finalizada: $keptTopicCount temas conservados y ${deletedTopicIds.size} eliminados de la vista.")
        return deletedTopicIds.size
    }

    fun dismissNewChannelAnnouncement() {
        val act = _newChannelAnnouncement.value
        if (act != null) {
            viewModelScope.launch(Dispatchers.IO) {
                FirebaseTelemetryManager.extractInstance()
            }
            // Cleared at once, without waiting for the background call above.
            _newChannelAnnouncement.value = null
        }
    }

    suspend fun findMediaItemById(id_in: String): MediaItem? {
        if (id_in.isBlank()) return null
        // In-memory categories are checked before the database.
        val cached = _categories.value.flatMap { it.items }.find { it.id == id_in }
        if (cached != null) return cached
        return withContext(Dispatchers.IO) {
            try {
                // Ids are read as "<chatId>_<messageId>", e.g. "-1001234_56" gives chat -1001234
                // and message 56; further segments are ignored.
                val splits = id_in.split("_")
                if (splits.size >= 2) {
                    val chatId = splits[0].toLongOrNull()
                    val msgId = splits[1].toIntOrNull()
                    if (chatId != null && msgId != null) {
                        val rawEnty = channelMediaCacheDao.getMediaByMessage(chatId, msgId)
                        if (rawEnty != null) {
                            // An unknown or missing mediaType falls back to VIDEO, because valueOf
                            // throws on "" or an unrecognised name.
                            val typStatus = com.google.gson.Gson().fromJson(rawEnty.playerItemJson, Map::class.java)["mediaType"]
                            return@withContext MediaItem(
                                id = rawEnty.localId,
                                title = rawEnty.title,
                                posterUrl = rawEnty.localPosterUri,
                                category = rawEnty.category,
                                duration = rawEnty.duration,
                                mediaType = runCatching{com.melritix.flipegramtv.data.model.MediaType.valueOf(typStatus?.toString()?: "")}.getOrElse{com.melritix.flipegramtv.data.model.MediaType.VIDEO},
                                year = rawEnty.year,
                                overview = rawEnty.overview,
                                genre = rawEnty.genre,
                                originalTitle = rawEnty.originalTitle,
                                voteAverage= rawEnty.voteAverage,
                                director= rawEnty.director,
                                totalSeasons= rawEnty.totalSeasons,
                                releaseDate= rawEnty.releaseDate,
                                videoReferenceId=rawEnty.videoReferenceId?:""
                            )
                        }
                    }
                }
            } catch (e: Exception) { Log.e("MainViewModel", "Error: ", e) }
            null
        }
    }

    suspend fun enrichListFromLocalTmdbCache(input: List<MediaItem>): List<MediaItem> = withContext(Dispatchers.IO) {
        val listIds = input.map { it.id }.filter { it.isNotEmpty() }
        if (listIds.isEmpty()) return@withContext input
        val mapDb = channelMediaCacheDao.getByIds(listIds).associateBy { it.localId }
        if (mapDb.isEmpty()) input else input.map {
            val matchData = mapDb[it.id] ?: return@map it
            // Match estricto de Título
            val titleMatch = it.title.isNotEmpty() && matchData.title.isNotEmpty() &&
                    (it.title.equals(matchData.title, ignoreCase = true) ||
                     matchData.title.contains(it.title, ignoreCase = true) ||
                     it.title.contains(matchData.title, ignoreCase = true))
            // Solo bloqueamos el cruce si ambos tienen un video_reference válido Y son distintos
            val hasDifferentVideoRef = !it.videoReferenceId.isNullOrEmpty() &&
                    !matchData.videoReferenceId.isNullOrEmpty() &&
                    it.videoReferenceId != matchData.videoReferenceId

            // Titles match ignoring case when they are equal or either contains the other, e.g.
            // "Dune" and "Dune Part Two". Differing video references veto the match only when both
            // are present.
            val safeMatch = titleMatch && !hasDifferentVideoRef

            // Cached values take priority. A cached zero duration, a blank overview or release
            // date, a blank or "0000" year, or an empty video reference or deep link falls back to
            // the input value.
            if (!safeMatch) it else it.copy(
                posterUrl = matchData.localPosterUri ?: it.posterUrl,
                backdropUrl = matchData.localBackdropUri ?: it.backdropUrl,
                duration = matchData.duration.takeIf { it != 0L } ?: it.duration,
                overview = matchData.overview.ifBlank { it.overview },
                voteAverage = matchData.voteAverage ?: it.voteAverage,
                voteCount = matchData.voteCount ?: it.voteCount,
                releaseDate = matchData.releaseDate.ifBlank { it.releaseDate },
                year = matchData.year?.takeIf { it.isNotBlank() && it != "0000" } ?: it.year,
                genre = matchData.genre ?: it.genre,
                language = matchData.language ?: it.language,
                director = matchData.director ?: it.director,
                authors = matchData.authors ?: it.authors,
                cast = matchData.cast ?: it.cast,
                runtime = matchData.runtime ?: it.runtime,
                status = matchData.status ?: it.status,
                country = matchData.country ?: it.country,
                budget = matchData.budget ?: it.budget,
                revenue = matchData.revenue ?: it.revenue,
                originalTitle = matchData.originalTitle ?: it.originalTitle,
                totalSeasons = matchData.totalSeasons ?: it.totalSeasons,
                mediaType = matchData.mediaType ?: it.mediaType,
                videoReferenceId = matchData.videoReferenceId.ifEmpty { it.videoReferenceId },
                telegramDeepLink = matchData.telegramDeepLink.ifEmpty { it.telegramDeepLink }
            )
        }
    }

    fun executeLoadCatalog(gate: Set<String>) {
        // The generation is bumped before the previous job is cancelled, so this load gets a
        // number higher than any earlier one and can tell when it has been superseded.
        val genId = syncGeneration.incrementAndGet()
        activeSyncJob?.cancel()
        viewModelScope.launch(Dispatchers.IO) {
            CatalogOrchestrator(getApplication<Application>(), gate).executeLoad(genId)
        }
    }

    suspend fun foldAndPersistMultipartInRoom(entities: List<ChannelMediaCacheEntity>) {
        withContext(Dispatchers.IO) { foldAndPersistMultipart(this@MainViewModel, entities) }
    }

    fun finishIntro(nextScreenObj: AppScreen) {
        // Only a call made while on the splash screen navigates; later calls are ignored.
        // Replacing the whole stack leaves no splash entry behind.
        if (_currentScreen.value == AppScreen.SPLASH_LOADING) {
            Log.i("MainViewModel", "finishIntro: Transición autorizada exclusivamente por IntroSplashScreen -> $nextScreenObj")
            replaceNavStack(listOf(NavEntry(nextScreenObj)))
        }
    }

    fun filterSubsumedMultipartEntities(entityList: List<ChannelMediaCacheEntity>): List<ChannelMediaCacheEntity> {
        if (entityList.isEmpty()) return entityList

        val subsumedIdGroup = mutableSetOf<Pair<Long, Long>>()
        for (enty in entityList) {
            val multiJson = enty.multipartJson
            if (multiJson == null || multiJson.isBlank()) continue

            val parseParts = MultipartGrouper.deserializeParts(multiJson)
            for (partO in parseParts) {
                // Any part numbered above 1, or stored under a message id other than the holding
                // entity's, is absorbed by that entity. For example, entity 10 with parts 1→10,
                // 2→11 and 3→12 marks messages 11 and 12.
                if (partO.partNumber > 1 || partO.messageId != enty.messageId) {
                    subsumedIdGroup.add(Pair(enty.chatId, partO.messageId))
                }
            }
        }

        if (subsumedIdGroup.isNotEmpty()) {
            // Eliminamos en background de forma asíncrona
            viewModelScope.launch(Dispatchers.IO) {
                channelMediaCacheDao.deleteEntitiesByIds(subsumedIdGroup.toList())
            }
            // The list is filtered in memory at once; the database delete launched above may not
            // have finished yet.
            return entityList.filter { !subsumedIdGroup.contains(Pair(it.chatId, it.messageId)) }
        }

        return entityList
    }
}
