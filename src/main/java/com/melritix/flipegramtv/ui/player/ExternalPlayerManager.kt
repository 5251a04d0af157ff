package com.melritix.flipegramtv.ui.player

object ExternalPlayerManager {
    /**
     * Built once when the class loads. Players appear in the order listed, starting with VLC.
     */
    val SUPPORTED_PLAYERS = listOf(
        ExternalPlayerInfo("vlc", "VLC", "org.videolan.vlc", "🟠"),
        ExternalPlayerInfo("nova", "Nova Player", "org.courville.nova", "🔵"),
        ExternalPlayerInfo("just_player", "Just Player", "com.brouken.player", "🟣"),
        ExternalPlayerInfo("mx_player", "MX Player", "com.mxtech.videoplayer.ad", "⚪")
    )
}
