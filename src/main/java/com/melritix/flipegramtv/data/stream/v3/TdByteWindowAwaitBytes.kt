/*
 * Suspends until the window's revision holds a value other than seen.
 */
package com.melritix.flipegramtv.data.stream.v3

import kotlinx.coroutines.flow.first

private suspend fun TdByteWindow.awaitBytesMovedFrom(seen: Long) {
    revision.first { it != seen }
}
