package com.melritix.flipegramtv

import androidx.lifecycle.AndroidViewModel
import com.melritix.flipegramtv.data.db.toCacheEntity
import com.melritix.flipegramtv.data.db.toMediaItem
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper
import com.melritix.flipegramtv.data.stream.v3.catalog.ChatMediaFetcher
import com.melritix.flipegramtv.data.stream.v3.catalog.TeVeMultipartGrouper
import com.melritix.flipegramtv.data.telegram.TelegramChatInfo
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import com.melritix.flipegramtv.data.telemetry.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.drinkless.tdlib.TdApi

class MainViewModel(application: android.app.Application) : AndroidViewModel(application) {

    companion object {
        // Canales de prueba que equivalen a un canal oficial de producción
        lateinit var BUNKER_TO_PROD_MAP: Map<Long, Long>
    }

    private val app = application as TeveFlipeApp
    private val telegramService = app.telegramService
    private val cacheManager = com.melritix.flipegramtv.data.catalog.CatalogCacheManager
    private val _currentScreen = MutableStateFlow(AppScreen.LOGIN)

    private val _categories = MutableStateFlow<List<TelegramChatInfo>?>(null)

    private val channelMediaCacheDao = app.database.channelMediaCacheDao()
    private val _selectedChannelIds = MutableStateFlow<Set<Long>>(emptySet())
    private val _officialChannels = MutableStateFlow<List<ManagedChannel>>(emptyList())

    suspend fun handleIncomingTelegramMessage(msg: TdApi.Message) {
        val selectedIds = _selectedChannelIds.value
        // Messages from unselected chats are dropped before anything is parsed or stored.
        if (msg.chatId !in selectedIds) {
            return
        }

        // Resolver el nombre del canal desde _officialChannels o userChannels
        val officialList = _officialChannels.value.ifEmpty { com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS }
        val officialChannel = officialList.find { it.id == msg.chatId }
        val channelInfo = telegramService.userChannels.value.find { it.id == msg.chatId }
        // Name precedence is official channel, then the user's channel title, then a generic label
        // with the id.
        val channelName = officialChannel?.name ?: channelInfo?.title ?: "Canal ${msg.chatId}"
        val isForum = officialChannel?.isForum ?: channelInfo?.isForum ?: false

        // Messages outside a forum topic use topic 0.
        val topicId = when (val topicFid = msg.topicId) {
            is TdApi.MessageTopicForum -> topicFid.forumTopicId
            else -> 0
        }

        // Non-media messages return here and persist nothing.
        val newItem = ChatMediaFetcher.parseMessageToMediaItem(
            msg, channelName, topicId, false
        ) ?: return

        logSyncTrace(msg.chatId, "config_detected", "incoming message msgId=${msg.id}")
        logSyncTrace(msg.chatId, "telegram_delta_started", "topicId=$topicId")
        logSyncTrace(msg.chatId, "messages_received", "1 message")

        // --- Parsear el título del mensaje ---
        val parsedCurrent = TitleParser.parse(newItem.title)
        logSyncTrace(msg.chatId, "items_parsed", "cleanTitle='${parsedCurrent.cleanTitle}'")

        // --- Detectar si el archivo es una parte de un multiparte ---
        val candidate = TeVeMultipartGrouper.extractPartCandidate(
            newItem.rawFileName.ifBlank { newItem.title }
        )

        val itemsToPersist: List<MediaItem> = if (candidate == null) {
            listOf(newItem)
        } else {
            val existingEntities = channelMediaCacheDao.getAllByChatId(msg.chatId)
            val existingItems = existingEntities.map { it.toMediaItem() }
            // The new message is folded together with every cached row of the chat, so a late part
            // joins a group that already exists.
            val folded = TeVeMultipartGrouper.foldMultipartItems(existingItems + newItem)
            // A group matches by normalized title, or because it already lists this message or
            // file.
            val mainItem = folded.find { item ->
                item.multipartJson != null && (
                    TeVeMultipartGrouper.normalizeIdentity(item.title) == candidate.normalizedIdentity ||
                    MultipartGrouper.deserializeParts(item.multipartJson).any {
                        it.messageId == newItem.messageId || it.fileId == newItem.fileId
                    }
                )
            }

            // No group yet: the part is stored on its own, marked incomplete with its part number.
            if (mainItem == null) {
                listOf(newItem.copy(statusText = "Incompleto • Parte ${candidate.partNumber}"))
            } else {
                val parts = MultipartGrouper.deserializeParts(mainItem.multipartJson)
                // Marked incomplete if the part numbers don't form a valid sequence or there are
                // fewer parts than the declared total.
                val result = if (!MultipartGrouper.isValidSequence(parts) ||
                    (candidate.totalParts != null && parts.size < candidate.totalParts)
                ) {
                    mainItem.copy(statusText = "Incompleto • ${parts.size} partes")
                } else {
                    mainItem
                }
                // Borrar las filas sueltas de las demás partes; quedan agrupadas
                // en el item principal (la Parte 1).
                val idsToDelete = parts
                    .filterNot { it.partNumber <= 1 && it.messageId == result.messageId }
                    .map { it.messageId }

                if (idsToDelete.isNotEmpty()) {
                    channelMediaCacheDao.deleteByMessages(msg.chatId, idsToDelete.distinct())
                }
                listOf(result)
            }
        }

        channelMediaCacheDao.insertItems(enrichListFromLocalTmdbCache(itemsToPersist).map { it.toCacheEntity() })
        logSyncTrace(msg.chatId, "room_committed", "guardado itemId=${newItem.id}")

        // Actualizar el último mensaje sincronizado si corresponde
        val currentLastMsgId = getLastSyncedMsgId(msg.chatId)
        // The cursor only moves forward; an older message arriving late leaves it unchanged.
        if (msg.id > currentLastMsgId) {
            updateLastSyncedMsgId(msg.chatId, msg.id)
            logSyncTrace(msg.chatId, "cursor_committed", "newHighest=${msg.id}")
        }

        // Marcar el canal como actualizado para la UI
        setChannelSyncLifecycleState(msg.chatId, ChannelSyncLifecycleState.UPDATED)
        logSyncTrace(msg.chatId, "ui_refreshed", "notificación a Room completada")
    }

    suspend fun handleRoleTransition(userId: Long, profile: UserProfile) {
        withContext(Dispatchers.Main) {
            clearStaleCacheInterruptibly(profile, this@MainViewModel)
        }
        cacheManager.clearCache()
        _categories.value = emptyList()
        syncChannelMemberships(userId)
        // Reset smart defaults for new role
        val allChannels = telegramService.userChannels.value
        val filtered = filterChannelsForProfile(allChannels, profile)
        // Unlimited profiles select every allowed channel; the others get the first three in
        // filtered order.
        val defaultSelectedIds = if (profile.hasUnlimitedChannels) filtered.map { it.id }.toSet() else filtered.take(3).map { it.id }.toSet()
        // An empty selection is not saved, so stored keys stay as they were, but it is still
        // applied.
        if (defaultSelectedIds.isNotEmpty()) {
            saveChannelIds(defaultSelectedIds)
        }
        withContext(Dispatchers.Main) {
            applyChannelSelection(defaultSelectedIds)
        }
    }

    fun hasUserConfiguredChannels(): Boolean {
        val paymentPrefs = app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
        // Either key counts as a configured selection.
        return paymentPrefs.contains("selected_channel_ids") || paymentPrefs.contains("selected_channels")
    }

    @Volatile var lastUserInteractionTime: Long = 0L

    /**
     * True for 3 seconds after the last recorded interaction.
     */
    fun isNavigating(): Boolean = (System.currentTimeMillis() - lastUserInteractionTime) < 3000L

    fun isPlaybackActive(): Boolean {
        return _currentScreen.value == AppScreen.PLAYER || com.melritix.flipegramtv.data.stream.v2.LocalStreamingServerV2.isExternalPlaybackActive || com.melritix.flipegramtv.MainActivity.isExternalPlayerActive
    }

    fun isOfficialChannel(chatId: Long): Boolean {
        // Chat id 0 is never official.
        if (chatId == 0L) return false
        val officialList = _officialChannels.value.ifEmpty { com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS }
        val absChatId = Math.abs(chatId)
        // Ids are compared without sign and without a leading "100", so -1001234567, 1001234567
        // and 1234567 all match the same channel.
        val absChatIdStripped = absChatId.toString().removePrefix("100")

        var officialChannel = officialList.find { channel ->
            channel.id == chatId || 
            kotlin.math.abs(channel.id) == absChatId ||
            kotlin.math.abs(channel.id).toString().removePrefix("100") == absChatIdStripped
        }

        if (officialChannel == null) {
            // Only tried when no direct match is found; BUNKER_TO_PROD_MAP must be assigned before
            // this point, or reading the lateinit property throws.
            val prodId = BUNKER_TO_PROD_MAP[chatId]
            if (prodId != null) {
                officialChannel = officialList.find { channel ->
                    channel.id == prodId || 
                    kotlin.math.abs(channel.id) == kotlin.math.abs(prodId) ||
                    kotlin.math.abs(channel.id).toString().removePrefix("100") == kotlin.math.abs(prodId).toString().removePrefix("100")
                }
            }
        }

        return officialChannel != null
    }
}
