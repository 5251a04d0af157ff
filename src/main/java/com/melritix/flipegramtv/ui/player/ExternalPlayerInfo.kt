package com.melritix.flipegramtv.ui.player

/**
 * packageName holds the Android application id of the player app, for example org.videolan.vlc. id
 * is the short key used inside the app.
 */
data class ExternalPlayerInfo(
    val id: String,
    val displayName: String,
    val packageName: String,
    val iconEmoji: String
)
