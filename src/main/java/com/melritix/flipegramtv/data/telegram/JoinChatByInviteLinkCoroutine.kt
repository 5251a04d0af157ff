/*
 * Tries to join a Telegram chat from a user-supplied invite link, one link form after another,
 * until one works. For each form it sends TdApi.JoinChatByInviteLink and waits on a fresh
 * CompletableDeferred that the TDLib callback completes. If that join fails with an ordinary
 * error, it falls back to CheckChatInviteLink and then a direct JoinChat. On success it asks the
 * manager to fetch the chat's details. For chats the manager reports as official, it also starts
 * JoinChatByInviteLinkDetails on the manager's scope. Forms run strictly one at a time, and a
 * rate-limit reply stops all further tries.
 */
package com.melritix.flipegramtv.data.telegram

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.drinkless.tdlib.TdApi

internal class JoinChatByInviteLinkCoroutine(
    private val inviteLink: String,
    private val manager: TelegramClientManager
) {
    /**
     * Returns true as soon as one form joins the chat or finds the user already in it. Returns
     * false on blank input, on a rate limit, or when every form fails or times out.
     */
    suspend operator fun invoke(): Boolean {
        val cleanLink = inviteLink.trim()
        // A blank link returns false before any request is sent.
        if (cleanLink.isEmpty()) return false

        // Extraer solo el código de invitación (el hash) para generar todos los formatos posibles
        val inviteCode = cleanLink
            .replace("https://t.me/joinchat/", "")
            .replace("http://t.me/joinchat/", "")
            .replace("https://t.me/+", "")
            .replace("http://t.me/+", "")
            .replace("t.me/joinchat/", "")
            .replace("t.me/+", "")
            .replace("+", "")
            .substringBefore("?") // Quitar parámetros adicionales como ?start= o ?single
            .trim()

        // 1. Construir una lista de formatos para probar
        val formatsToTry = listOf(
            cleanLink,
            if (inviteCode.isNotEmpty()) "https://t.me/+$inviteCode" else "",
            if (inviteCode.isNotEmpty()) "https://t.me/joinchat/$inviteCode" else "",
            if (inviteCode.isNotEmpty()) "tg://join?invite=$inviteCode" else ""
        ).filter { it.isNotBlank() }.toMutableSet().toList()

        // 2. Intentar unirse con cada formato hasta que uno tenga éxito
        var rateLimited = false
        for (format in formatsToTry) {
            // One deferred per attempt, which each callback path completes with that attempt's
            // outcome. With no client, the elvis branch completes it false at once.
            val deferred = CompletableDeferred<Boolean>()
            android.util.Log.i("TelegramClientManager", "Intentando unirse directamente a canal via: $format")
            manager.client?.send(TdApi.JoinChatByInviteLink(format)) { result ->
                android.util.Log.i("TelegramClientManager", "JoinChatByInviteLink [$format] resultado: $result")
                when (result) {
                    is TdApi.Chat, is TdApi.Ok -> {
                        android.util.Log.i("TelegramClientManager", "¡Unido con éxito via JoinChatByInviteLink!: $format")
                        // TdApi.Ok carries no chat, so the id falls back to 0 and fetching details
                        // is skipped.
                        val chatId = if (result is TdApi.Chat) result.id else 0L
                        if (chatId != 0L) {
                            manager.fetchChatDetails(chatId)
                            if (manager.isOfficialChatId(chatId)) {
                                // The details job runs on the manager's scope and is not awaited,
                                // so it never delays the result.
                                manager.scope.launch(Dispatchers.IO) {
                                    JoinChatByInviteLinkDetails(manager, chatId).invoke()
                                }
                            }
                        }
                        deferred.complete(true)
                    }
                    else -> {
                        // Already being a member counts as success. The check call only serves to
                        // fetch details in the background.
                        if (result is TdApi.Error && result.message.contains("USER_ALREADY_PARTICIPANT", ignoreCase = true)) {
                            android.util.Log.i("TelegramClientManager", "Ya es participante activo en: $format. Obteniendo detalles y foto de canal...")
                            // Hacer check para obtener el ID del canal y cargar sus detalles
                            manager.client?.send(TdApi.CheckChatInviteLink(format)) { infoResult ->
                                if (infoResult is TdApi.ChatInviteLinkInfo && infoResult.chatId != 0L) {
                                    manager.fetchChatDetails(infoResult.chatId)
                                }
                            }
                            deferred.complete(true) // Marcar como éxito inmediato
                        } else if (result is TdApi.Error && (result.code == 429 || result.message.contains("Too Many Requests", ignoreCase = true))) {
                            android.util.Log.w("TelegramClientManager", "Telegram 429 Too Many Requests en $format. Se detienen intentos para este canal.")
                            // A 429 code or a "Too Many Requests" message sets this flag, which
                            // ends the whole loop after this attempt instead of trying the
                            // remaining forms.
                            rateLimited = true
                            deferred.complete(false)
                        } else {
                            // Intentar verificar código de invitación para obtener info como fallback
                            manager.client?.send(TdApi.CheckChatInviteLink(format)) { infoResult ->
                                android.util.Log.i("TelegramClientManager", "CheckChatInviteLink fallback [$format] resultado: $infoResult")
                                // For any other error, the link is checked to resolve a chat id,
                                // which is then joined directly. If no id resolves, this form
                                // fails.
                                val chatId = if (infoResult is TdApi.ChatInviteLinkInfo) infoResult.chatId else 0L
                                if (chatId != 0L) {
                                    manager.client?.send(TdApi.JoinChat(chatId)) { joinResult ->
                                        android.util.Log.i("TelegramClientManager", "JoinChat fallback directo ($chatId): $joinResult")
                                        when (joinResult) {
                                            is TdApi.Ok -> {
                                                manager.fetchChatDetails(chatId)
                                                if (manager.isOfficialChatId(chatId)) {
                                                    manager.scope.launch(Dispatchers.IO) {
                                                        JoinChatByInviteLinkDetails(manager, chatId).invoke()
                                                    }
                                                }
                                                deferred.complete(true)
                                            }
                                            is TdApi.Error -> {
                                                // The direct join treats an existing membership the
                                                // same as a fresh join.
                                                if (joinResult.message.contains("USER_ALREADY_PARTICIPANT", ignoreCase = true)) {
                                                    manager.fetchChatDetails(chatId)
                                                    if (manager.isOfficialChatId(chatId)) {
                                                        manager.scope.launch(Dispatchers.IO) {
                                                            JoinChatByInviteLinkDetails(manager, chatId).invoke()
                                                        }
                                                    }
                                                    deferred.complete(true)
                                                } else {
                                                    deferred.complete(false)
                                                }
                                            }
                                            else -> deferred.complete(false)
                                        }
                                    } ?: deferred.complete(false)
                                } else {
                                    deferred.complete(false)
                                }
                            } ?: deferred.complete(false)
                        }
                    }
                }
            } ?: deferred.complete(false)
            
            // Esperar como máximo 6 segundos por intento
            val success = try {
                // A timeout yields null, which maps to false, and the loop moves to the next form.
                // A reply arriving later completes a deferred nobody awaits, although its side
                // effects still run.
                kotlinx.coroutines.withTimeoutOrNull(6000) { deferred.await() } ?: false
            } catch (e: Exception) {
                false
            }
            
            // Read after the wait, because the callback sets the flag before it completes the
            // deferred.
            if (rateLimited) return false

            if (success) {
                // Only the first successful form refreshes the chat list and ends the loop.
                manager.refreshChats() // Refrescar lista general
                return true // Éxito total para este link
            }
        }
        
        // Reached when every form failed or timed out.
        return false
    }

}
