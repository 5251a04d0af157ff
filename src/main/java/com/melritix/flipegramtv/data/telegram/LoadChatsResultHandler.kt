/*
 * Carries the state of a chat loading request (manager, a count, a boolean flag, an object holder
 * and a string callback) into a TDLib reply, and sends it to one of two callbacks by handlerId.
 */
package com.melritix.flipegramtv.data.telegram

import kotlin.jvm.internal.Ref
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

/**
 * Passes a TDLib result and the captured chat loading state to the callback chosen by [handlerId].
 */
class LoadChatsResultHandler(
    val manager: TelegramClientManager,
    val count: Int,
    val flag: Ref.BooleanRef,
    val holder: Ref.ObjectRef<Any?>,
    val callback: Function1<String, Any?>,
    val handlerId: Int
) : Client.ResultHandler {

    override fun onResult(result: TdApi.Object) {
        // Id 0 needs callback to be a LoadChatsCallback and throws ClassCastException otherwise;
        // any other id passes the plain callback, with manager and count in the opposite order.
        when (handlerId) {
            0 -> {
                val wrapper = callback as LoadChatsCallback
                TelegramClientManager.onLoadChatsResult(count, wrapper, manager, flag, holder, result)
            }
            else -> TelegramClientManager.onLoadChatsFollowUpResult(manager, count, flag, holder, callback, result)
        }
    }
}
