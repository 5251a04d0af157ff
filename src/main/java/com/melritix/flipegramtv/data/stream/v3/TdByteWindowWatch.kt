/*
 * Applies each TDLib update for one file to the window through absorb, then increments revision,
 * the counter the await helpers compare against.
 */
package com.melritix.flipegramtv.data.stream.v3

import kotlinx.coroutines.flow.filter

private suspend fun TdByteWindow.watchFileUpdates(watched: Int) {
    val byId = watched
    TdCoroutinesAdapter.fileUpdates
        .filter { it.file.id == byId }
        .collect { update ->
            absorb(update.file)
            revision.value += 1L
        }
}
