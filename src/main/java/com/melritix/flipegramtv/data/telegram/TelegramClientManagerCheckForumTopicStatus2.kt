/*
 * Asks TDLib for one forum topic and turns the reply into a TopicAliveStatus, waiting at most 2.5
 * seconds. invoke sends the request and suspends on a CompletableDeferred, which the companion
 * callback completes. Every case that is not a clear yes or no, such as a missing client, a
 * timeout, an exception or an unexpected reply, becomes DOUBT with a text reason.
 */
package com.melritix.flipegramtv.data.telegram

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

/**
 * Checks whether a forum topic of a chat still exists.
 */
internal class TelegramClientManagerCheckForumTopicStatus2(private val manager: TelegramClientManager, private val chatId: Long, private val topicId: Int) {
    suspend operator fun invoke(): TopicAliveStatus {
        // Without a client no request is sent and no deferred is created.
        val client = manager.getClient() ?: return TopicAliveStatus.DOUBT("Cliente TDLib no disponible")
        val deferred = CompletableDeferred<Any?>()
        // The reply goes to onForumTopicResult below.
        client.send(TdApi.GetForumTopic(this.chatId, this.topicId), Client.ResultHandler { onForumTopicResult(deferred, it) })
        try {
            // withTimeoutOrNull yields null after 2500 ms, which maps to DOUBT; a reply arriving
            // later completes a deferred that nothing awaits.
            val status = withTimeoutOrNull(2500L) { deferred.await() } as TopicAliveStatus?
            return status ?: TopicAliveStatus.DOUBT("Timeout esperando GetForumTopic")
        } catch (e: Exception) {
            // Exceptions thrown while waiting are reported as DOUBT carrying the exception
            // message.
            return TopicAliveStatus.DOUBT("Excepción: ${e.message}")
        }
    }

    companion object {
        /** Completes [deferred] with the topic status derived from the GetForumTopic response. */
        @JvmStatic
        internal fun onForumTopicResult(deferred: CompletableDeferred<Any?>,
                                        result: TdApi.Object) {
            val status = when {
                result is TdApi.ForumTopic -> TopicAliveStatus.ALIVE
                result is TdApi.Error -> {
                    // A null message becomes empty, so it matches no substring.
                    val msg = result.message ?: ""
                    // Deletion needs code 400 and a case-insensitive match on one of four
                    // substrings; for example 400 with "Topic not found" gives EXPLICITLY_DELETED,
                    // while 404 with the same text gives DOUBT.
                    val isDeleted = result.code == 400 && (msg.contains("not found", ignoreCase = true) || msg.contains("deleted", ignoreCase = true) || msg.contains("invalid", ignoreCase = true) || msg.contains("TOPIC_", ignoreCase = true)
                    )
                    if (isDeleted) TopicAliveStatus.EXPLICITLY_DELETED
                    else TopicAliveStatus.DOUBT("Error TDLib [${result.code}]: $msg")
                }

                else -> TopicAliveStatus.DOUBT("Respuesta inesperada de TDLib")
            }
            // Calling complete on an already completed deferred has no effect.
            deferred.complete(status)
        }
    }
}
