package com.melritix.flipegramtv.data.telegram

/**
 * Wraps [callback] so that each received string goes through [TelegramClientManager].
 */
class LoadChatsCallback(val callback: Function1<String, Any?>) : Function1<String, Any?> {

    /**
     * Every string goes through invokeLoadChatsCallback, and its return value is passed back
     * unchanged.
     */
    override fun invoke(value: String): Any? {
        return TelegramClientManager.invokeLoadChatsCallback(callback, value)
    }
}
