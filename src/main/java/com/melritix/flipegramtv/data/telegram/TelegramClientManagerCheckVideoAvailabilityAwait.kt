package com.melritix.flipegramtv.data.telegram

import kotlinx.coroutines.CompletableDeferred

/**
 * Waits for the pending video availability response.
 */
internal class TelegramClientManagerCheckVideoAvailabilityAwait(
    private val deferred: CompletableDeferred<Any?>
) {
    /**
     * There is no timeout here, so this suspends until deferred is completed or the coroutine is
     * cancelled.
     */
    suspend operator fun invoke(): Any? = deferred.await()
}
