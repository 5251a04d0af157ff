/*
 * Groups categories, official channels, a hide-incomplete flag, per-id pilot status (nullable) and
 * raw favorites into one private immutable value.
 */
package com.melritix.flipegramtv

import com.melritix.flipegramtv.data.telemetry.ManagedChannel

private data class ComputeInputs(
    val categories: List<Category>,
    val officialChannels: List<ManagedChannel>,
    val hideIncomplete: Boolean,
    val seriesPilotStatus: Map<Long, Boolean?>,
    val rawFavorites: List<TelegramMessageCacheEntity>
) {
}
