/*
 * When playback reaches its end, this listener logs, runs the supplied callback and then releases
 * the player it was built with.
 */
package com.melritix.flipegramtv.ui.intro;

import android.media.MediaPlayer;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class IntroSoundCompletionListener implements MediaPlayer.OnCompletionListener {
    public final Function0<Unit> onComplete;
    public final MediaPlayer player;

    public IntroSoundCompletionListener(Function0<Unit> onComplete, MediaPlayer player) {
        this.onComplete = onComplete;
        this.player = player;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mp) {
        Log.d("IntroSoundManager", "Intro sound finished full playback (setOnCompletionListener).");
        this.onComplete.invoke();
        // The release comes only after the callback returns. IntroSoundManager's static field
        // still refers to this player until its next release() or play().
        this.player.release();
    }
}
