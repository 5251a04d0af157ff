/*
 * Fills officialAvatarsMap with a local avatar path for each managed channel. Channels whose
 * stored path, or whose loaded chat photo, already exists on disk are skipped. Otherwise TDLib is
 * asked for the photo through the invite link and through the chat id. Each answer with a nonzero
 * small-photo file id goes through getThumbnailPath into saveOfficialAvatar. The callbacks run
 * later, so the loop never waits for them.
 */
package com.melritix.flipegramtv.data.telegram

import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import java.io.File
import kotlinx.coroutines.delay
import org.drinkless.tdlib.TdApi

private fun TelegramClientManager.saveOfficialAvatar(
    channel: ManagedChannel,
    path: String
) {
    officialAvatarsMap[channel.id] = path
    // Re-emit the loaded chats so observers pick up the new avatar
    _userChannels.value =
        loadedChatsMap.values.sortedBy { it.title }
}

suspend fun TelegramClientManager.preloadAvatarsBlock(
    channels: List<ManagedChannel>
) {
    for (channel in channels) {
        // The `!!` holds because containsKey was just true; a stored path whose file was deleted
        // falls through and is fetched again.
        if (officialAvatarsMap.containsKey(channel.id) &&
            File(officialAvatarsMap[channel.id]!!).exists()
        ) {
            continue
        }

        val existingChat = loadedChatsMap[channel.id]
        // A chat photo already on disk is reused without sending any request.
        if (existingChat?.photoUrl?.isNotEmpty() == true &&
            File(existingChat.photoUrl).exists()
        ) {
            officialAvatarsMap[channel.id] =
                existingChat.photoUrl
            continue
        }

        val link = channel.inviteLink.trim()

        if (link.isNotBlank()) {
            // Both requests can run for one channel, so saveOfficialAvatar may be called twice and
            // the later answer wins.
            client?.send(
                TdApi.CheckChatInviteLink(link)
            ) { obj ->
                if (obj is TdApi.ChatInviteLinkInfo) {
                    obj.photo?.small?.let { file ->
                        if (file.id != 0) {
                            getThumbnailPath(
                                file.id
                            ) { path ->
                                saveOfficialAvatar(
                                    channel,
                                    path
                                )
                            }
                        }
                    }
                }
            }
        }

        if (channel.id != 0L) {
            client?.send(
                TdApi.GetChat(channel.id)
            ) { obj ->
                if (obj is TdApi.Chat) {
                    obj.photo?.small?.let { file ->
                        if (file.id != 0) {
                            getThumbnailPath(
                                file.id
                            ) { path ->
                                saveOfficialAvatar(
                                    channel,
                                    path
                                )
                            }
                        }
                    }
                }
            }
        }

        // With ten uncached channels this pause alone makes the loop take at least 800 ms.
        delay(80)
    }
}
