/*
 * Routes each TDLib reply to one of many completion callbacks, chosen by an integer id, all handed
 * the same CompletableDeferred that a suspended caller awaits. Several operations use consecutive
 * ids for the steps of one request, such as 5, 6 and 7 for the three steps of the videos delta
 * fetch, so each step's handler must be built with its own id.
 */
package com.melritix.flipegramtv.data.telegram

import kotlinx.coroutines.CompletableDeferred
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

/**
 * Passes a TDLib result and the pending [deferred] to the callback chosen by [handlerId].
 */
class DeferredResultHandler(val deferred: CompletableDeferred<Any?>, val handlerId: Int) : Client.ResultHandler {

    override fun onResult(result: TdApi.Object) {
        // Ids 0 through 19 select a fixed callback; every other id, including negatives, falls
        // through to the receive updates callback.
        when (handlerId) {
            0 -> TelegramClientManager.onTdParametersDeferredResult(deferred, result)
            // Id 1 reaches the same callback that the forum topic check calls directly, which
            // completes the deferred with a topic status.
            1 -> TelegramClientManagerCheckForumTopicStatus2.onForumTopicResult(deferred, result)
            2 -> TelegramClientManagerCheckVideoAvailability2.onVideoAvailabilityResult(deferred, result)
            // Ids 3 and 4 are the first and second step of the chat details fetch; swapping them
            // hands the reply to the other step's callback.
            3 -> TelegramClientManagerFetchChatDetails1.onChatDetailsFirstResult(deferred, result)
            4 -> TelegramClientManagerFetchChatDetails1.onChatDetailsSecondResult(deferred, result)
            5 -> TelegramClientManagerGetChannelVideosDelta2.onVideosDeltaFirstResult(deferred, result)
            6 -> TelegramClientManagerGetChannelVideosDelta2.onVideosDeltaSecondResult(deferred, result)
            7 -> TelegramClientManagerGetChannelVideosDelta2.onVideosDeltaThirdResult(deferred, result)
            // Ids 8 and 9, 10 and 11, 12 to 14, and 15 and 16 follow the same first, second, third
            // pattern per operation.
            8 -> TelegramClientManagerGetChannelVideosFast2.onVideosFastFirstResult(deferred, result)
            9 -> TelegramClientManagerGetChannelVideosFast2.onVideosFastSecondResult(deferred, result)
            10 -> TelegramClientManagerGetChatMessageCount2.onMessageCountFirstResult(deferred, result)
            11 -> TelegramClientManagerGetChatMessageCount2.onMessageCountSecondResult(deferred, result)
            12 -> TelegramClientManagerGetDeletedMessageIds2.onDeletedIdsFirstResult(deferred, result)
            13 -> TelegramClientManagerGetDeletedMessageIds2.onDeletedIdsSecondResult(deferred, result)
            14 -> TelegramClientManagerGetDeletedMessageIds2.onDeletedIdsThirdResult(deferred, result)
            15 -> TelegramClientManagerGetForumTopicsWithStatus2.onForumTopicsFirstResult(deferred, result)
            16 -> TelegramClientManagerGetForumTopicsWithStatus2.onForumTopicsSecondResult(deferred, result)
            17 -> TelegramClientManagerGetFreshVideoFileId2.onFreshVideoFileIdResult(deferred, result)
            18 -> TelegramClientManagerGetTopicEpisodes2.onTopicEpisodesResult(deferred, result)
            19 -> TelegramClientManagerPreloadVideo3.onPreloadVideoResult(deferred, result)
            else -> TelegramClientManager.onReceiveUpdatesResult(deferred, result)
        }
    }
}
