/*
 * Asks TDLib for one message and reports whether it holds a playable file. The suspend function
 * sends GetMessage and waits on a CompletableDeferred, which the response handler completes. A
 * video or document yields its file id and size. TDLib errors map to not-found or network results,
 * and a 4-second timeout bounds the wait.
 */
package com.melritix.flipegramtv.data.telegram

import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.drinkless.tdlib.TdApi

internal suspend fun TelegramClientManager.checkVideoAvailabilityInternal(
        chatId: Long,
        messageId: Long
    ): VideoResolutionResult {
        // Zero ids are rejected before any request is sent.
        if (chatId == 0L || messageId == 0L) {
            return VideoResolutionResult.MessageNotFound("Chat o mensaje inválido")
        }
        val client = getClient() ?: return VideoResolutionResult.NetworkError("Cliente Telegram no inicializado")
        
        val deferred = CompletableDeferred<VideoResolutionResult>()
        // The callback only completes the deferred that the caller awaits below.
        client.send(TdApi.GetMessage(chatId, messageId)) { obj ->
            handleVideoMessageResponse(deferred, obj)
        }
        return try {
            // With no reply within 4000 ms the wait is cancelled and reported as a network error.
            withTimeout(4000L) { deferred.await() }
        } catch (e: TimeoutCancellationException) {
            VideoResolutionResult.NetworkError("Tiempo de espera agotado al consultar mensaje en Telegram")
        } catch (e: Exception) {
            VideoResolutionResult.NetworkError(e.message ?: "Excepción al consultar mensaje")
        }
    }

    private fun handleVideoMessageResponse(deferred: CompletableDeferred<VideoResolutionResult>, obj: TdApi.Object) {
        when (obj) {
            is TdApi.Message -> {
                val videoContent = obj.content
                if (videoContent is TdApi.MessageVideo) {
                    val file = videoContent.video.video
                    // A size of 0 falls back to expectedSize, so size 0 with expectedSize 5000000
                    // gives 5000000.
                    val size = if (file.size > 0) file.size else file.expectedSize
                    deferred.complete(VideoResolutionResult.Success(file.id, size))
                } else if (videoContent is TdApi.MessageDocument) {
                    val file = videoContent.document.document
                    val size = if (file.size > 0) file.size else file.expectedSize
                    deferred.complete(VideoResolutionResult.Success(file.id, size))
                } else {
                    deferred.complete(VideoResolutionResult.NoVideoContent)
                }
            }
            is TdApi.Error -> {
                 val msg = (obj.message ?: "").lowercase(Locale.ROOT)
                 // Codes 400 or 404, or text containing not found, deleted or invalid, count as a
                 // missing message; other errors count as network errors.
                 if (obj.code == 404 || obj.code == 400 || msg.contains("not found") || msg.contains("deleted") || msg.contains("invalid")) {
                     deferred.complete(VideoResolutionResult.MessageNotFound("Mensaje no disponible en Telegram (${obj.code}: ${obj.message})"))
                 } else {
                     deferred.complete(VideoResolutionResult.NetworkError("Error de red Telegram: ${obj.code} - ${obj.message}"))
                 }
            }
            else -> {
                deferred.complete(VideoResolutionResult.MessageNotFound("Respuesta inesperada de Telegram"))
            }
        }
    }
