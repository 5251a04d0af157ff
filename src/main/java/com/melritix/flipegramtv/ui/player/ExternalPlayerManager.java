package com.melritix.flipegramtv.ui.player;

import java.util.List;

import kotlin.TuplesKt;

public abstract class ExternalPlayerManager {
    /**
     * Built once when the class loads. Players appear in the order listed, starting with VLC.
     */
    public static final List SUPPORTED_PLAYERS = TuplesKt.listOf((Object[]) new ExternalPlayerInfo[]{new ExternalPlayerInfo("vlc", "VLC", "org.videolan.vlc", "🟠"), new ExternalPlayerInfo("nova", "Nova Player", "org.courville.nova", "🔵"), new ExternalPlayerInfo("just_player", "Just Player", "com.brouken.player", "🟣"), new ExternalPlayerInfo("mx_player", "MX Player", "com.mxtech.videoplayer.ad", "⚪")});
}
