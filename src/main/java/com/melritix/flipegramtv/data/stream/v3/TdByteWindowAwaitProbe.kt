/*
 * Module-visible helper that suspends until the window's revision differs from seen.
 */
package com.melritix.flipegramtv.data.stream.v3

import kotlinx.coroutines.flow.first

internal suspend fun TdByteWindow.awaitProbeMovedFrom(seen: Long) {
    revision.first { it != seen }
}
