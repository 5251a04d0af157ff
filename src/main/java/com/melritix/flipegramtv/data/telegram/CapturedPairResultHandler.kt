/*
 * Lets one TDLib result handler class serve three different callbacks, chosen by handlerId, each
 * receiving the two values captured when the handler was built. Whoever creates it must pair the
 * id with values of the matching types and order, because onResult casts them without checking.
 */
package com.melritix.flipegramtv.data.telegram

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

/**
 * Passes a TDLib result and two captured values to the callback chosen by [handlerId].
 */
class CapturedPairResultHandler(val first: Any, val handlerId: Int, val second: Any) : Client.ResultHandler {

    override fun onResult(result: TdApi.Object) {
        // Ids 0 and 1 are matched exactly; any other id, negatives included, goes to the logout
        // callback.
        when (handlerId) {
            0 -> TelegramClientManager.onChatDetailsLongResult(first as Ref.LongRef, second as CountDownLatch, result)
            1 -> {
                // For id 1 the Client is in first and the deferred in second, the reverse of the
                // default branch, so swapping them throws ClassCastException.
                val client = first as Client
                TelegramClientManagerIsUserMemberOfChat2.onMemberStatusResult(
                    second as CompletableDeferred<Any?>,
                    client,
                    result
                )
            }
            else -> TelegramClientManagerLogout2.onLogoutResult(first as CompletableDeferred<Any?>, second as Client, result)
        }
    }
}
