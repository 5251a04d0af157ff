/*
 * Loads the catalog for one sync generation by choosing target channels, building categories from
 * Room-cached rows, and then handing those channels to the model's live load and background full
 * sync. The run returns early if the scope is inactive, the generation is stale, or Telegram is
 * not Authenticated. Cached rows become media items, are relabelled by channel kind, grouped per
 * chat into MediaCategory values and published to the model's state before any network work. Then
 * it stores lastTargetChannels, reports channels on a GetMe reply, calls loadCatalog, clears the
 * loading flag on Main, requests enrichment and, if still current, bumps the generation and starts
 * the background sync.
 */
package com.melritix.flipegramtv

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.melritix.flipegramtv.data.db.toMediaItem
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.telegram.TelegramAuthState
import com.melritix.flipegramtv.data.telegram.TelegramChatInfo
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.drinkless.tdlib.TdApi

/**
 * Holds the generation captured when the run was requested and the chosen channel ids; an empty
 * set means every channel the profile filter keeps.
 */
internal class ExecuteLoadCatalog(
    private val catalogGeneration: Long,
    private val model: MainViewModel,
    private val chosenIds: Set<Long>
) {
    suspend fun run(scope: CoroutineScope) {
        // A newer generation makes this run return without touching any state; the same pair of
        // checks is repeated before the background sync.
        if (!scope.isActive || catalogGeneration != model.syncGeneration.get()) return

        val authState = model.telegramService.authState.value
        if (authState !is TelegramAuthState.Authenticated) {
            Log.w(
                "MainViewModel",
                "executeLoadCatalog ignorado: el usuario no está autenticado en Telegram."
            )
            return
        }

        val profile = model._userProfile.value
        val allDynamicChannels =
            model.filterChannelsForProfile(model.telegramService.userChannels.value, profile)
        // An empty official list is replaced by the fallback list, so official lookups below still
        // have entries.
        val officialChannels =
            model._officialChannels.value.ifEmpty { FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS }

        // Each chosen id resolves first against the profile-filtered user channels, then against
        // official channels rebuilt as TelegramChatInfo with type "forum" or "channel"; ids found
        // in neither are dropped, so chosen {10, 20} with only 10 known yields one channel.
        val targetChannelsForSync = if (chosenIds.isNotEmpty()) {
            chosenIds.mapNotNull { id ->
                allDynamicChannels.find { it.id == id }
                    ?: officialChannels.find { it.id == id }
                        ?.let {
                            TelegramChatInfo(
                                it.id,
                                it.name,
                                if (it.isForum) "forum" else "channel",
                                null,
                                0,
                                it.isForum
                            )
                        }
            }
        } else {
            allDynamicChannels
        }

        // If no chosen id resolved, the raw chosen ids are still used so their cached rows can be
        // read.
        val realAddedChannelIds =
            if (targetChannelsForSync.isNotEmpty()) targetChannelsForSync.map { it.id } else chosenIds.toList()
        val persistedItems = try {
            // [ROOM] Consultamos el caché local persistido con un límite de 35 elementos, respetando los canales seleccionados
            val targetIds = if (realAddedChannelIds.isNotEmpty()) realAddedChannelIds else model.channelMediaCacheDao.getDistinctChatIds()
            // Called before the reads below, so they see whatever it persists.
            model.foldAndPersistMultipartInRoom(targetIds)
            if (targetIds.isNotEmpty()) {
                // Up to 35 rows per chat, so three chats give at most 105 rows.
                targetIds.flatMap { chatId -> model.channelMediaCacheDao.getItemsByChatId(chatId, 35) }
            } else {
                model.channelMediaCacheDao.getAllItems().take(35)
            }
        } catch (e: Exception) {
            Log.e("MainViewModel", "Error consultando Room en executeLoadCatalog: ${e.message}", e)
            // Any failure reading the cache is treated like an empty cache and the run goes on.
            emptyList()
        }

        // Chat ids that have cached rows, passed on to loadCatalog.
        val folderMembers = persistedItems.map { it.chatId }.toSet()

        // With no cached rows the spinner shows only when nothing is displayed yet; otherwise
        // existing categories stay and any login screen is replaced by the catalog home.
        if (persistedItems.isEmpty()) {
            if (model._categories.value.isEmpty()) {
                model._isLoadingCatalog.value = true
                model._loadingMessage.value = if (profile.isDemo) {
                    "Cargando catálogo Demo de Telegram..."
                } else {
                    "Sincronizando canales seleccionados..."
                }
            } else {
                model._isLoadingCatalog.value = false
                if (model._currentScreen.value == AppScreen.QR_LOGIN || model._currentScreen.value == AppScreen.PHONE_LOGIN || model._currentScreen.value == AppScreen.PASSWORD_2FA) {
                    model.replaceNavStack(
                        listOf(
                            NavEntry(
                                AppScreen.CATALOG_HOME
                            )
                        )
                    )
                }
            }
        } else {
            val mappedItems = persistedItems.map { it.toMediaItem() }
            // The sagas check wins over series; for other channels a stored "Serie" label becomes
            // "Película", while any other text such as "1h 30m" is kept.
            val sanitizedItems = mappedItems.map { item ->
                val isSagasChannel = model.isSagasChannel(item.chatId, item.channelName)
                val isSeriesChannel = if (isSagasChannel) {
                    false
                } else {
                    model.isSeriesChannel(item.chatId, item.channelName)
                }

                item.copy(
                    durationText = if (isSagasChannel) {
                        "Saga"
                    } else if (isSeriesChannel) {
                        "Serie"
                    } else {
                        item.durationText.takeIf { it != "Serie" } ?: "Película"
                    },
                    isSeries = isSeriesChannel,
                    // Solo los canales de sagas o series, y los canales no oficiales, conservan la marca de tema de foro
                    isForumTopic = if (isSagasChannel || isSeriesChannel || !model.isOfficialChannel(item.chatId)) item.isForumTopic else false
                )
            }

            // Groups by chat and passes at most 35 items per chat to the local TMDB enrichment; a
            // chat whose enriched list is empty is skipped.
            val loadCatalogStepCategories = sanitizedItems.groupBy { it.chatId }
                .mapNotNull { (chatId, rawItems) ->
                    val topicStoriesForChat = model.enrichListFromLocalTmdbCache(rawItems.take(35))
                    val firstItem = topicStoriesForChat.firstOrNull() ?: return@mapNotNull null

                    // Unlike the per-item pass above, a chat here also counts as series when any
                    // item is a forum topic whose id contains "_topic_".
                    val hasTopicsForChat =
                        topicStoriesForChat.any { it.isForumTopic && it.id.contains("_topic_") }
                    val isSagasChannel = model.isSagasChannel(chatId, firstItem.channelName)
                    val isSeriesChannel = if (isSagasChannel) {
                        false
                    } else {
                        hasTopicsForChat || model.isSeriesChannel(chatId, firstItem.channelName)
                    }

                    val catTitle = model.buildCategoryTitle(
                        chatId = chatId,
                        channelName = firstItem.channelName,
                        isSeriesChannel = isSeriesChannel
                    )
                    val catItems = model.processCategoryItems(
                        chatId = chatId,
                        items = topicStoriesForChat,
                        isSagasChannel = isSagasChannel,
                        isSeriesChannel = isSeriesChannel
                    )

                    // Category ids take the form "chat_<chatId>", for example chat_123.
                    MediaCategory(catTitle, catItems, id = "chat_$chatId")
                }

            // When every group was skipped, the current categories and loading flag are left
            // unchanged.
            if (loadCatalogStepCategories.isNotEmpty()) {
                val sortedLoadStepCategories =
                    model.sortCategoriesByOfficialOrder(loadCatalogStepCategories)
                model._categories.value = sortedLoadStepCategories
                model._isLoadingCatalog.value = false
                if (model._currentScreen.value == AppScreen.QR_LOGIN || model._currentScreen.value == AppScreen.PHONE_LOGIN || model._currentScreen.value == AppScreen.PASSWORD_2FA) {
                    model.replaceNavStack(
                        listOf(
                            NavEntry(
                                AppScreen.CATALOG_HOME
                            )
                        )
                    )
                }
            }
        }

        // Used only when no chosen id resolved: official matches are rebuilt, others come from
        // cached rows, named "Canal <id>" when no row exists and typed forum if any cached row is
        // a forum topic.
        val finalChannelsToSearch = targetChannelsForSync.ifEmpty {
            if (chosenIds.isNotEmpty()) {
                chosenIds.map { id ->
                    val matchedOfficial = officialChannels.find { it.id == id }
                    if (matchedOfficial != null) {
                        TelegramChatInfo(
                            matchedOfficial.id,
                            matchedOfficial.name,
                            if (matchedOfficial.isForum) "forum" else "channel",
                            null,
                            0,
                            matchedOfficial.isForum
                        )
                    } else {
                        val matchedCache = persistedItems.find { it.chatId == id }
                        val isForum = persistedItems.any { cached ->
                            cached.chatId == id && cached.isForumTopic
                        }
                        TelegramChatInfo(
                            id,
                            matchedCache?.channelName ?: "Canal $id",
                            if (isForum) "forum" else "channel",
                            null,
                            0,
                            isForum
                        )
                    }
                }
            } else {
                emptyList()
            }
        }

        // Stored before loadCatalog runs.
        model.lastTargetChannels = finalChannelsToSearch
        val defaultClient = model.clientManager.client
        // Asynchronous: the callback runs when TDLib replies, possibly after this method returns;
        // with a null client nothing is reported.
        defaultClient?.send(TdApi.GetMe()) { result ->
            model.reportCatalogChannels(result, chosenIds, finalChannelsToSearch)
        }

        // Channels without cached rows get their first page straight from Telegram.
        model.loadCatalog(scope, finalChannelsToSearch, catalogGeneration, officialChannels, folderMembers, profile)

        // Cleared on the Main dispatcher once loadCatalog returns, whether or not cached
        // categories were shown.
        withContext(Dispatchers.Main) {
            model._isLoadingCatalog.value = false
        }

        // Takes up to 20 items from the first category in the current order.
        val topPriorityItems =
            model._categories.value.firstOrNull()?.items?.take(20).orEmpty()
        if (topPriorityItems.isNotEmpty()) {
            model.requestEnrichment(topPriorityItems)
        }

        // The generation may have changed while loadCatalog ran, so both checks are repeated here.
        if (scope.isActive && catalogGeneration == model.syncGeneration.get()) {
            if (finalChannelsToSearch.isNotEmpty()) {
                // Incrementing makes any other run still holding the old generation fail its
                // checks.
                val currentGen = model.syncGeneration.incrementAndGet()
                // The background sync cancels the previous run itself; only fullSyncJob is
                // cancelled directly.
                model.activeSyncJob = null
                model.fullSyncJob?.cancel()
                model.startBackgroundFullSync(currentGen, finalChannelsToSearch)
                // Read after startBackgroundFullSync, so both fields point at whatever job it left
                // in backgroundFullSyncJob.
                val backgroundFullSyncJob = model.backgroundFullSyncJob
                model.activeSyncJob = backgroundFullSyncJob
                model.fullSyncJob = backgroundFullSyncJob
            }
        }
    }
}
