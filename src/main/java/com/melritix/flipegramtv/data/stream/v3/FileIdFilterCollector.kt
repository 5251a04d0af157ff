/*
 * Wraps a collector so that it only receives updateFile events for one file id, and drops the
 * rest.
 */
package com.melritix.flipegramtv.data.stream.v3

import kotlinx.coroutines.flow.FlowCollector
import org.drinkless.tdlib.TdApi

/** Forwards only updateFile for one file id. */
internal class FileIdFilterCollector(
    private val collector: FlowCollector<TdApi.UpdateFile>,
    private val fileId: Int
) : FlowCollector<TdApi.UpdateFile> {
    override suspend fun emit(value: TdApi.UpdateFile) {
        // Matching updates are passed on directly and suspend until the wrapped collector has
        // handled them.
        if (value.file.id == fileId) collector.emit(value)
    }
}
