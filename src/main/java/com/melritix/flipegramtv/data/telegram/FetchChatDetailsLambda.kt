/*
 * For each chat id, loads the chat from TDLib and keeps supergroups, basic groups and the current
 * user's own private chat in the manager's loaded chat map, removing other types. Supergroups need
 * a second lookup that supplies the forum flag and the user's membership status. Each TDLib
 * callback completes a CompletableDeferred that is awaited before moving on, so requests run
 * strictly one after another. When the loop ends, every entry in the map is published to
 * _userChannels, sorted by title.
 */
package com.melritix.flipegramtv.data.telegram

import java.io.File
import java.util.Objects
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import org.drinkless.tdlib.TdApi

internal class FetchChatDetailsLambda(
    private val chatIds: LongArray,
    private val manager: TelegramClientManager
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        for (chatId in chatIds) {
            val chatDef: CompletableDeferred<Any?> = CompletableDeferred()
            // A null client completes the deferred with null so the await cannot hang. Error
            // replies or other non-Chat objects also become null.
            manager.client?.send(TdApi.GetChat(chatId)) { obj -> chatDef.complete(obj as? TdApi.Chat) }
                ?: chatDef.complete(null)
            val chat = try {
                chatDef.await() as? TdApi.Chat
            } catch (e: Exception) {
                null
            }

            // A chat that failed to load keeps whatever entry it already had in loadedChatsMap.
            if (chat != null) {
                val isSupergroup = chat.type is TdApi.ChatTypeSupergroup
                val isBasicGroup = chat.type is TdApi.ChatTypeBasicGroup
                // A private chat with the current user is the "Saved Messages" chat
                val isSaved = chat.type is TdApi.ChatTypePrivate && manager.currentUserId != 0L && 
                              ((chat.type as? TdApi.ChatTypePrivate)?.userId == manager.currentUserId || chat.id == manager.currentUserId)

                if (isSupergroup || isBasicGroup || isSaved) {
                    var isForum = false
                    var showInLauncher = true

                    if (isSupergroup) {
                        val sgId = (chat.type as TdApi.ChatTypeSupergroup).supergroupId
                        val sgDef: CompletableDeferred<Any?> = CompletableDeferred()
                        // Same null-completion pattern as GetChat. If the supergroup cannot be
                        // loaded, it is shown as a non-forum entry.
                        manager.client?.send(TdApi.GetSupergroup(sgId)) { obj -> sgDef.complete(obj as? TdApi.Supergroup) }
                            ?: sgDef.complete(null)
                        val sg = try {
                            sgDef.await() as? TdApi.Supergroup
                        } catch (e: Exception) {
                            null
                        }

                        if (sg != null) {
                            isForum = sg.isForum
                            // Supergroups the user has left or is banned from are dropped
                            val status: TdApi.ChatMemberStatus? = sg.status
                            if (status is TdApi.ChatMemberStatusLeft || status is TdApi.ChatMemberStatusBanned) {
                                showInLauncher = false
                            }
                        }
                    }

                    if (showInLauncher) {
                        val photo = chat.photo
                        val small = photo?.small
                        // The download map is keyed by file id and may hold a newer file state
                        // than the chat snapshot.
                        val file = if (small != null) manager.fileDownloadMap[small.id] else null

                        // Prefer an already downloaded thumbnail, otherwise request its download
                        var path: String? = null
                        // The chat's own file state is checked first, then the download map. If
                        // neither has an existing file, path stays null for this pass. A download
                        // is requested only for a non-zero file id.
                        if (small != null && small.local.isDownloadingCompleted && !small.local.path.isEmpty() && File(small.local.path).exists()) {
                            path = small.local.path
                        } else if (file != null && file.local.isDownloadingCompleted && !file.local.path.isEmpty() && File(file.local.path).exists()) {
                            path = file.local.path
                        } else if (small != null && small.id != 0) {
                            manager.downloadThumbnail(small.id)
                        }

                        // Forum outranks the other labels. For example, a supergroup with isForum
                        // true is labelled "forum", not "channel". The last argument stores the
                        // thumbnail file id, or 0 if there is no photo.
                        manager.loadedChatsMap[chat.id] = TelegramChatInfo(
                            chat.id,
                            Objects.requireNonNull(chat.title),
                            if (isForum) "forum" else (if (isSupergroup) "channel" else (if (isSaved) "saved_messages" else "group")),
                            path,
                            manager.getChatMessageCount(chat.id).toInt(),
                            isForum,
                            if (small != null) small.id else 0
                        )
                    } else {
                        manager.loadedChatsMap.remove(chat.id)
                    }
                } else {
                    manager.loadedChatsMap.remove(chat.id)
                }
            }
        }

        // Sorts the whole map, so chats added by earlier calls are published along with this
        // batch.
        val sortedList = manager.loadedChatsMap.values.sortedBy { it.title }
        manager._userChannels.value = sortedList
    }
}
