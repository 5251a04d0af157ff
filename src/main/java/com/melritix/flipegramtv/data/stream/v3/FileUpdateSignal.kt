package com.melritix.flipegramtv.data.stream.v3

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import org.drinkless.tdlib.TdApi

/** Signals [heard] for every file update it collects. */
internal class FileUpdateSignal(private val heard: Channel<Unit>) : FlowCollector<TdApi.UpdateFile> {
    override suspend fun emit(value: TdApi.UpdateFile) {
        // trySend never suspends, and the signal is dropped if the channel cannot take it.
        heard.trySend(Unit)
    }
}
