/*
 * A process-wide singleton that plays one raw intro sound at a time through a static MediaPlayer.
 * play() tears down any previous player, creates and starts a new one, and hands completion to
 * IntroSoundCompletionListener. release() detaches the static reference, then stops, resets and
 * releases the player. Both methods are synchronized on the single INSTANCE, so their steps do not
 * interleave with each other.
 */
package com.melritix.flipegramtv.ui.intro;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.melritix.flipegramtv.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class IntroSoundManager {
    public static MediaPlayer mediaPlayer;
    public static final IntroSoundManager INSTANCE = new IntroSoundManager();
    private static final String TAG = "IntroSoundManager";

    private IntroSoundManager() {
    }

    /**
     * Starts the intro sound (res/raw/intro_sound) in place of any earlier one. onComplete runs
     * once it has played in full; false means nothing plays and onComplete never runs.
     */
    public final synchronized boolean play(Context context, Function0<Unit> onComplete) {
        // Releasing first keeps at most one player alive. A sound cut off this way never runs its
        // onComplete, because stop() does not signal completion.
        release();
        MediaPlayer player;
        try {
            // create() prepares the player synchronously and returns null on failure; that case is
            // handled below.
            player = MediaPlayer.create(context, R.raw.intro_sound);
        } catch (Exception e) {
            Log.e(TAG, "Error creating MediaPlayer for intro sound", e);
            return false;
        }
        if (player == null) {
            Log.w(TAG, "Intro sound could not be prepared.");
            return false;
        }
        player.setOnCompletionListener(new IntroSoundCompletionListener(onComplete, player));
        // The player is stored before start() so a later release() can stop it.
        mediaPlayer = player;
        player.start();
        return true;
    }

    public final synchronized void release() {
        MediaPlayer player;
        try {
            player = mediaPlayer;
            // The field is cleared before teardown, so a failure below never leaves a
            // half-released player referenced.
            mediaPlayer = null;
        } catch (Exception e) {
            Log.e(TAG, "Error releasing MediaPlayer for intro sound", e);
            return;
        }
        if (player == null) {
            return;
        }
        try {
            try {
                // Each step has its own catch, so a failing stop() or reset() still lets the
                // following steps run.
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
