package com.melritix.flipegramtv.data.stream.v3

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import org.drinkless.tdlib.Client

/**
 * Five minutes after warming, and only when storage is low, deletes the partly
 * downloaded [fileId] again if it is not streaming, was not claimed since
 * [warmedFrom] and has no active warm-up job.
 */
private suspend fun cleanUpLater(fileId: Int, client: Client, warmedFrom: Long) {
    delay(300_000L)
    // If the storage check throws, it counts as not low, so nothing is deleted.
    if (!runCatching { StreamWarmup.lowStorage() }.getOrDefault(false)) return
    StreamWarmup.lock.withLock {
        if (TdByteWindow.isStreaming(fileId)) return
        val expire = synchronized(StreamWarmup) {
            // A file with no claim time counts as 0, so it passes when warmedFrom is positive.
            fileId !in StreamWarmup.claimed &&
                (StreamWarmup.claimedAt[fileId] ?: 0L) < warmedFrom &&
                StreamWarmup.jobs[fileId]?.isActive != true
        }
        if (!expire) return
        // If the file cannot be fetched, nothing is deleted.
        val file = TdCoroutinesAdapter.getFile(client, fileId).valueOrNull ?: return
        if (file.local.isDownloadingCompleted || file.local.downloadedSize <= 0) return // only a partly downloaded file is deleted
        Log.i("StreamWarmup", "Low storage: file $fileId was warmed and not played, deleting it again")
        TdCoroutinesAdapter.runCatching { deleteFile(client, fileId) }
    }
}
