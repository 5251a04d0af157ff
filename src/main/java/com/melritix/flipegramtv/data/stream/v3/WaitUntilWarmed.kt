package com.melritix.flipegramtv.data.stream.v3

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import org.drinkless.tdlib.Client

/**
 * Waits until [length] bytes from [offset] of [fileId] are cached, waking on a
 * signal from [heard] or every 500 ms. Returns false if the file gets claimed first.
 */
private suspend fun waitUntilWarmed(
    client: Client,
    fileId: Int,
    offset: Long,
    length: Long,
    heard: Channel<Unit>
): Boolean {
    while (StreamWarmup.have(client, fileId, offset) < length) {
        if (StreamWarmup.isClaimed(fileId)) return false
        // A missed signal only delays the next check by up to 500 ms. The timeout result is
        // ignored.
        withTimeoutOrNull(500) { heard.receive() }
    }
    return true
}
