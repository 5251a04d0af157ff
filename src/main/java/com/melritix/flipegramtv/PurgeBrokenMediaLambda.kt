/*
 * Removes one broken media item from every list the view model shows, then leaves any screen that
 * still points at it. An item matches when its id equals mediaId, or when both chatId and
 * messageId are nonzero and equal the item's pair, so either key alone can identify it. Categories
 * and search results are replaced with filtered copies, so observers see new lists. The movie
 * detail, series detail and player are then closed in turn if their item matches.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.melritix.flipegramtv

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

class PurgeBrokenMediaLambda(val chatId: Long, val messageId: Long, val viewModel: MainViewModel, val mediaId: String, completion: Continuation<Any?>?) :
    SuspendLambda(2, completion), (CoroutineScope, Continuation<Any?>) -> Any? {
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = PurgeBrokenMediaLambda(chatId, messageId, viewModel, mediaId, completion as Continuation<Any?>)
    /**
     * invoke runs the whole body at once and always returns Unit, because the body has no
     * suspension point.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? {
        val p = create(p1, p2) as PurgeBrokenMediaLambda
        p.invokeSuspend(Result.success(Unit))
        return Unit
    }
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        // For example, with mediaId empty, chatId 5 and messageId 9, only items at chat 5, message
        // 9 are dropped. With messageId 0 the pair test is off, and only a nonempty id can match.
        val idToPurge = mediaId
        val purgeChatId = chatId
        val purgeMsgId = messageId

        // 1. Purge from all categories
        viewModel._categories.value = viewModel._categories.value.map { cat ->
            cat.copy(items = cat.items.filterNot { item ->
                (idToPurge.isNotEmpty() && item.id == idToPurge) ||
                        (purgeChatId != 0L && purgeMsgId != 0L && item.chatId == purgeChatId && item.messageId == purgeMsgId)
            })
        }

        // 2. Purge from global search results
        viewModel._globalSearchResults.value = viewModel._globalSearchResults.value.filterNot { item ->
            (idToPurge.isNotEmpty() && item.id == idToPurge) ||
                    (purgeChatId != 0L && purgeMsgId != 0L && item.chatId == purgeChatId && item.messageId == purgeMsgId)
        }

        // 3. Purge from detail views and exit playback if necessary
        if ((idToPurge.isNotEmpty() && viewModel._selectedMovieItem.value?.id == idToPurge) ||
            (purgeChatId != 0L && purgeMsgId != 0L && viewModel._selectedMovieItem.value?.chatId == purgeChatId && viewModel._selectedMovieItem.value?.messageId == purgeMsgId)
        ) {
            viewModel.closeMovieDetail()
        }
        if ((idToPurge.isNotEmpty() && viewModel._activeSeriesItem.value?.id == idToPurge) ||
            (purgeChatId != 0L && purgeMsgId != 0L && viewModel._activeSeriesItem.value?.chatId == purgeChatId && viewModel._activeSeriesItem.value?.messageId == purgeMsgId)
        ) {
            viewModel.closeSeriesDetail()
        }
        // The player is left only while the current screen is PLAYER, so a matching session that
        // is still stored while another screen shows is not touched.
        if (viewModel._currentScreen.value == AppScreen.PLAYER &&
            ((idToPurge.isNotEmpty() && viewModel._activePlaybackSession.value?.mediaId == idToPurge) ||
                    (purgeChatId != 0L && purgeMsgId != 0L && viewModel._activePlaybackSession.value?.chatId == purgeChatId && viewModel._activePlaybackSession.value?.messageId == purgeMsgId))
        ) {
            viewModel.onExitPlayer(false)
        }
        return Unit
    }
}
