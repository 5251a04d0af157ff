package com.melritix.flipegramtv

/**
 * Live sync phase of a channel as shown to the user: checking Telegram for changes, writing new
 * items, or up to date.
 */
enum class ChannelSyncLifecycleState {
    CHECKING,
    SYNCING,
    UPDATED
}
