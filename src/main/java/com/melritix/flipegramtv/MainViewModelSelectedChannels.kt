/*
 * Turns the user's selected channel ids into ManagedChannel records, and passes profile filtering
 * straight to filterChannelsForProfile. Official channels take priority; any other id gets a
 * personal entry built from chat info.
 */
package com.melritix.flipegramtv

import com.melritix.flipegramtv.data.telegram.TelegramChatInfo
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import com.melritix.flipegramtv.data.telemetry.UserProfile

internal suspend fun MainViewModel.buildSelectedChannels(
    officialChannels: List<ManagedChannel>,
    chats: List<TelegramChatInfo>,
    selectedIds: Set<Long>
): List<ManagedChannel> {
    if (selectedIds.isEmpty()) return emptyList()

    // An empty official list is replaced by the fallback list, so fallback ids are still marked
    // official.
    val officialMap = officialChannels.ifEmpty { FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS }
        .associateBy { it.id }

    return selectedIds.map { id ->
        officialMap[id]?.copy(isOfficial = true) ?: run {
            // Not an official channel: build one from the user's own chat info
            val chatInfo = chats.find { it.id == id }
            // An id with no matching chat still gets an entry, titled "Canal Personal" and treated
            // as not a forum.
            val isForum = chatInfo?.isForum ?: false
            ManagedChannel(
                id,
                chatInfo?.title ?: "Canal Personal",
                "",
                isForum,
                if (isForum) "personal_collection" else "personal_video",
                true,
                false
            )
        }
    }
}

internal suspend fun MainViewModel.filterProfileChannels(
    channels: List<ManagedChannel>,
    profile: UserProfile
): List<ManagedChannel> {
    return filterChannelsForProfile(channels, profile)
}
