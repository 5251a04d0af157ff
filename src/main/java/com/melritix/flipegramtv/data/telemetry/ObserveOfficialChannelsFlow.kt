/*
 * Turns repeated channel fetches into a cold Flow, where each collector runs its own loop. The
 * loop fetches, emits only changed configurations and waits pollIntervalMs between rounds until
 * its coroutine is cancelled.
 */
package com.melritix.flipegramtv.data.telemetry

import android.util.Log
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive

internal class ObserveOfficialChannelsFlow(private val pollIntervalMs: Long) {
    operator fun invoke(): Flow<List<ManagedChannel>> = flow {
        var lastConfig: List<ManagedChannel> = emptyList()
        while (currentCoroutineContext().isActive) {
            try {
                val currentConfig = FirebaseTelemetryManager.fetchOfficialChannels()
                // Only emit when the channel configuration differs from the last one seen
                if (FirebaseTelemetryManager.hasChannelConfigChanged(lastConfig, currentConfig)) {
                    lastConfig = currentConfig
                    emit(currentConfig)
                }
            } catch (e: Exception) {
                // The error is logged and the loop goes on to the next poll, so lastConfig keeps
                // its old value.
                Log.e("FirebaseTelemetry", "Error en observeOfficialChannelsFlow: ${e.message}")
            }
            // This sits outside the try, so a cancellation during the delay ends the flow.
            delay(pollIntervalMs)
        }
    }
}
