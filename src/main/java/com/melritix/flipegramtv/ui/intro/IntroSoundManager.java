package com.melritix.flipegramtv.ui.intro;

import android.media.MediaPlayer;
import android.util.Log;

public final class IntroSoundManager {
    public static MediaPlayer mediaPlayer;
    public static final IntroSoundManager INSTANCE = new IntroSoundManager();
    private static final String TAG = "IntroSoundManager";

    private IntroSoundManager() {
    }

    public final synchronized void release() {
        MediaPlayer player;
        try {
            // The shared field is cleared before any teardown. A second call then finds null and
            // returns, so the player is released only once.
            player = mediaPlayer;
            mediaPlayer = null;
        } catch (Exception e) {
            Log.e(TAG, "Error releasing MediaPlayer for intro sound", e);
            return;
        }
        if (player == null) {
            return;
        }
        try {
            // Failures in stop and reset are swallowed one by one, so release still runs when the
            // player is in an error state.
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (Exception ignored) {
            }
            try {
                player.reset();
            } catch (Exception ignored) {
            }
            player.release();
        } catch (Exception ignored) {
        }
    }
}
