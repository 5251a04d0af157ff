package com.melritix.flipegramtv.data.stream.v3

import kotlinx.coroutines.sync.withLock
import org.drinkless.tdlib.Client

/**
 * Under the warm-up lock, cancels [fileId]'s download unless it has active consumers.
 */
private suspend fun cancelIfIdle(client: Client, fileId: Int) = StreamWarmup.lock.withLock {
    // Holding the lock keeps this from running alongside clean-up, which takes the same lock.
    TdByteWindow.cancelIfNoActiveConsumers(client, fileId)
}
