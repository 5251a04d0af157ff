package com.melritix.flipegramtv.data.stream.v3

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.drinkless.tdlib.TdApi

/** A tap on the updates flow that forwards only updateFile for one file id. */
internal class FileIdFilterFlow(
    private val flow: Flow<TdApi.UpdateFile>,
    private val fileId: Int
) : Flow<TdApi.UpdateFile> {
    override suspend fun collect(collector: FlowCollector<TdApi.UpdateFile>) {
        // Each collect collects the source flow again, wrapping the collector in the id filter.
        flow.collect(FileIdFilterCollector(collector, fileId))
    }
}
