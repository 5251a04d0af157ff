package com.melritix.flipegramtv.data.telegram

import kotlinx.coroutines.CompletableDeferred
import org.drinkless.tdlib.TdApi

/**
 * Espera el resultado del deferred de la comprobación de pertenencia a un chat.
 */
internal class MembershipAwaiter(
    private val deferred: CompletableDeferred<TdApi.Object>
) {
    /**
     * Suspends until the membership check completes. If it completed with an exception, that
     * exception is thrown here.
     */
    suspend fun await(): TdApi.Object = deferred.await()
}
