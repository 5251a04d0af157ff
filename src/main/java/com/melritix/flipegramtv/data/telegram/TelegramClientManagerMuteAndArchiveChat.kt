/*
 * Mutes a chat indefinitely through TDLib and then archives it, holding a per-chat mutex so that
 * concurrent calls for the same chat run one after another. Each step is skipped if the chat id is
 * already in mutedChatIds or archivedChatIds. A confirmed step adds the id to its set and persists
 * that set when a user is known.
 */
package com.melritix.flipegramtv.data.telegram

import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.drinkless.tdlib.TdApi

suspend fun TelegramClientManager.`muteAndArchiveChat`(chatId: Long): Boolean {
        // A zero chat id returns false without taking the lock.
        if (chatId == 0L) return false
        
        return getChatMutex(chatId).withLock {
            val isAlreadyMuted = mutedChatIds.contains(chatId)
            val isAlreadyArchived = archivedChatIds.contains(chatId)
            
            // When both sets already hold the id, this returns true before the client check and
            // sends nothing to TDLib.
            if (isAlreadyMuted && isAlreadyArchived) {
                return@withLock true
            }

            // With no client, this returns false and leaves both sets unchanged.
            val c = client ?: return@withLock false

            // 1. Silenciar el canal indefinidamente
            val muted = if (isAlreadyMuted) {
                true
            } else {
                val deferredMute = CompletableDeferred<Boolean>()
                val notificationSettings = TdApi.ChatNotificationSettings().apply {
                    useDefaultMuteFor = false
                    muteFor = Int.MAX_VALUE
                    useDefaultSound = false
                    soundId = 0L
                    useDefaultShowPreview = false
                    showPreview = false
                    useDefaultMuteStories = false
                    muteStories = true
                    useDefaultDisablePinnedMessageNotifications = false
                    disablePinnedMessageNotifications = true
                    useDefaultDisableMentionNotifications = false
                    disableMentionNotifications = true
                }
                // The callback completes with true only for TdApi.Ok, and with false for any other
                // result object.
                c.send(TdApi.SetChatNotificationSettings(chatId, notificationSettings), { obj ->
                    if (obj is TdApi.Ok) {
                        Log.i("TelegramClientManager", "Canal oficial $chatId silenciado indefinidamente.")
                        deferredMute.complete(true)
                    } else {
                        Log.w("TelegramClientManager", "Resultado al silenciar canal $chatId: $obj")
                        deferredMute.complete(false)
                    }
                })
                try {
                    // If no reply arrives within 4000 ms, the null result becomes false; a failed
                    // mute still goes on to the archive attempt.
                    withTimeoutOrNull(4000L) { deferredMute.await() } ?: false
                } catch (e: Exception) {
                    false
                }
            }

            // Only a newly confirmed mute changes the set; when currentUserId is 0, the id is
            // added in memory but not persisted.
            if (!isAlreadyMuted && muted) {
                mutedChatIds.add(chatId)
                val uid = currentUserId
                if (uid != 0L) {
                    persistMutedChats(uid)
                }
            }

            // 2. Archivar el canal
            val archived = if (isAlreadyArchived) {
                true
            } else {
                val deferredArchive = CompletableDeferred<Boolean>()
                // Archiving is done by adding the chat to ChatListArchive, with the same Ok check
                // and 4000 ms timeout as the mute step.
                c.send(TdApi.AddChatToList(chatId, TdApi.ChatListArchive()), { obj ->
                    if (obj is TdApi.Ok) {
                        Log.i("TelegramClientManager", "Canal oficial $chatId archivado con éxito.")
                        deferredArchive.complete(true)
                    } else {
                        Log.w("TelegramClientManager", "Resultado al archivar canal $chatId: $obj")
                        deferredArchive.complete(false)
                    }
                })
                try {
                    withTimeoutOrNull(4000L) { deferredArchive.await() } ?: false
                } catch (e: Exception) {
                    false
                }
            }

            if (!isAlreadyArchived && archived) {
                archivedChatIds.add(chatId)
                val uid = currentUserId
                if (uid != 0L) {
                    persistArchivedChats(uid)
                }
            }

            // On partial success this returns false, but the step that succeeded stays recorded,
            // so a retry repeats only the missing step.
            return@withLock muted && archived
        }
    }
