/*
 * Wraps TDLib result callbacks as Client.ResultHandler objects that carry a chat id and a
 * deferred. The first class forwards each result to onMuteResult and the second to
 * onArchiveResult, passing the stored chat id and deferred unchanged.
 */
package com.melritix.flipegramtv.data.telegram

import kotlinx.coroutines.CompletableDeferred
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

internal class TelegramClientManagerMuteAndArchiveChatLambda(
    private val chatId: Long,
    private val muteDeferred: CompletableDeferred<Any?>
) : Client.ResultHandler {
    override fun onResult(obj: TdApi.Object) {
        onMuteResult(chatId, muteDeferred, obj)
    }
}

internal class TelegramClientManagerMuteAndArchiveChatLambda_Archive(
    private val chatId: Long,
    private val archiveDeferred: CompletableDeferred<Any?>
) : Client.ResultHandler {
    override fun onResult(obj: TdApi.Object) {
        onArchiveResult(chatId, archiveDeferred, obj)
    }
}
