/*
 * Collects TDLib updates for one file id from the shared update stream into a FileUpdateSignal
 * built on the heard channel, suspending until cancelled.
 */
package com.melritix.flipegramtv.data.stream.v3

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.filter

private suspend fun listenForFileUpdates(
    fileId: Int,
    heard: Channel<Unit>,
) {
    TdCoroutinesAdapter.fileUpdates
        .filter { it.file.id == fileId }
        .collect(FileUpdateSignal(heard))
}
