package com.melritix.flipegramtv

import com.melritix.flipegramtv.data.telemetry.ManagedChannel

/**
 * Official channels that appeared since the user last dismissed the announcement.
 */
data class NewChannelAnnouncement(
    val newChannels: List<ManagedChannel>
)
