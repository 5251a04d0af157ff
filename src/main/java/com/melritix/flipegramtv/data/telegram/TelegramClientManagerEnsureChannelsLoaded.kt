package com.melritix.flipegramtv.data.telegram

import android.util.Log
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.drinkless.tdlib.TdApi

internal suspend fun TelegramClientManager.ensureChannelsLoadedInternal(channels: List<ManagedChannel>) {
        setDynamicOfficialChannels(channels)
        var joinedNewChannels = false
        for (ch in channels) {
            // 1. Mutar y archivar si es oficial (en background)
            if (ch.isOfficial && ch.id != 0L) {
                // Only chats already both muted and archived are skipped. Otherwise the mute and
                // archive run in the background without being awaited.
                val isOfficialMuted = mutedChatIds.contains(ch.id) && archivedChatIds.contains(ch.id)
                if (!isOfficialMuted) {
                    scope.launch(Dispatchers.IO) {
                        muteAndArchiveChat(ch.id)
                    }
                }
            }
            
            // 2. Si el canal ya está cargado en los metadatos, validamos su miniatura
            if (ch.id != 0L && loadedChatsMap.containsKey(ch.id)) {
                val info = loadedChatsMap[ch.id]
                if (info != null) {
                    // Si no tiene un local path válido cacheado, lo pedimos de nuevo
                    if (info.photoUrl.isNullOrEmpty() || !File(info.photoUrl).exists()) {
                        if (info.photoFileId != 0) {
                            downloadThumbnail(info.photoFileId)
                        }
                    }
                }
                // Already loaded chats skip the join and the GetChat refresh. Only a missing
                // thumbnail file is requested again.
                continue
            }

            if (ch.inviteLink.isNotBlank()) {
                Log.i("TelegramClientManager", "ensureChannelsLoaded: uniendo automáticamente a ${ch.name} (${ch.id}) vía ${ch.inviteLink}...")
                val joined = joinChatByInviteLink(ch.inviteLink)
                if (joined) {
                    joinedNewChannels = true
                    
                    // 2.5 Mutar y archivar recién en cuanto se une si es oficial
                    if (ch.isOfficial && ch.id != 0L) {
                        muteAndArchiveChat(ch.id)
                    }
                }
                // Runs after every join attempt, successful or not, to space out consecutive
                // joins.
                delay(300) // Pausa tras cada intento de unión
            }
            
            // 3. Forzar actualización de detalles de miniatura e info del chat
            if (ch.id != 0L) {
                // Not awaited. With no client the refresh is silently skipped.
                getClient()?.send(TdApi.GetChat(ch.id)) { resObj ->
                    if (resObj is TdApi.Chat) {
                        fetchChatDetails(longArrayOf(resObj.id))
                    }
                }
            }
        }
        
        // Refreshes the chat list once after the loop, only if at least one join succeeded.
        if (joinedNewChannels) {
            refreshChats()
        }
    }
