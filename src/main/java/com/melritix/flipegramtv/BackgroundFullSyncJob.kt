package com.melritix.flipegramtv

import android.util.Log

import androidx.lifecycle.viewModelScope

import com.melritix.flipegramtv.data.telegram.TelegramChatInfo

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Background-full-sync queue loop. Each pass dequeues the priority channel (or
 * the queue head), launches the per-channel sync through the channel sync job
 * manager and joins it. The loop waits between channels (while playback is
 * active, plus an idle gap). A channel whose sync is cancelled on its own is
 * logged and the loop goes on with the next one.
 */
internal fun MainViewModel.startBackgroundFullSync(
    syncGen: Long,
    targetChannels: List<TelegramChatInfo>,
) {
    val previousJob = backgroundFullSyncJob
    val job = viewModelScope.launch {
        try {
            // Cancelling the previous run here, inside the new coroutine, stops the old loop. The
            // generation checks below also stop any run that outlives it.
            previousJob?.cancel()
            val startupLowRam = isLowRamDevice(app)
            delay(if (startupLowRam) 2000L else 1000L)
            // A newer sync started during the startup delay bumps the generation, so this run
            // quits before touching any channel.
            if (!isActive || syncGen != syncGeneration.get()) return@launch

            Log.i(
                "MainViewModel",
                "Iniciando sincronización progresiva en segundo plano (Delta Sync, gen=$syncGen) para ${targetChannels.size} canales..."
            )
            val isLowRam = isLowRamDevice(app)
            val queue = ArrayList(targetChannels)

            while (queue.isNotEmpty() && isActive && syncGen == syncGeneration.get()) {
                // No channel sync starts while playback is active.
                while (isPlaybackActive()) {
                    delay(1000L)
                    if (!isActive || syncGen != syncGeneration.get()) break
                }
                // The break above only leaves the playback wait, so cancellation or a stale
                // generation has to be checked again here.
                if (!isActive || syncGen != syncGeneration.get()) break

                delay(if (isLowRam) 1500L else 200L)

                val priorityId = priorityChannelId
                // The priority id is re-read on each pass, so a change mid-run takes effect on the
                // next channel. If that channel is no longer queued, the head is used.
                val channel = (if (priorityId != null) queue.firstOrNull { it.id == priorityId } else null)
                    ?: queue.first()
                // Removing the picked channel means each channel is synced at most once per run.
                queue.remove(channel)

                val chJob = channelSyncJobManager.launchChannelSync(channel.id, this) {
                    syncChannelDelta(channel, syncGen, isLowRam)
                }
                try {
                    chJob.join()
                } catch (e: CancellationException) {
                    Log.d(
                        "MainViewModel",
                        "Canal ${channel.title} (${channel.id}) cancelado granularmente; continuando con los siguientes."
                    )
                }
                delay(200L)
            }

            // A stale generation skips the completion log.
            if (syncGen == syncGeneration.get()) {
                Log.i("MainViewModel", "Sincronización progresiva en segundo plano finalizada (gen=$syncGen).")
            }
        } catch (e: CancellationException) {
            Log.d("MainViewModel", "startBackgroundFullSync: cancelado (gen=$syncGen).")
        }
    }
    backgroundFullSyncJob = job
}
