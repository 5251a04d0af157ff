/*
 * Builds a PlayerView bound to the given player, with the built-in controller off and focus
 * blocked for the view and all its descendants. [kind] 0 also keeps the screen on, is not
 * clickable and never shows buffering. Any other kind instead blocks focus in touch mode and
 * leaves buffering and keep-screen-on at PlayerView defaults.
 */
package com.melritix.flipegramtv.ui.player

import android.content.Context
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/** Creates a non-focusable, controller-less [PlayerView]; [kind] 0 also keeps the screen on and hides buffering. */
class PlayerViewFactory(
    val player: ExoPlayer,
    val kind: Int
) : (Context) -> Any? {

    override fun invoke(context: Context): Any? {
        when (kind) {
            0 -> {
                val view = PlayerView(context)
                view.setPlayer(player)
                view.setKeepScreenOn(true)
                view.setUseController(false)
                view.setFocusable(false)
                view.setClickable(false)
                // FOCUS_BLOCK_DESCENDANTS
                view.setDescendantFocusability(393216)
                // 0 is PlayerView's SHOW_BUFFERING_NEVER, so no loading spinner is drawn over the
                // video.
                view.setShowBuffering(0)
                // -1 is MATCH_PARENT in both directions, so the view fills its FrameLayout parent.
                view.setLayoutParams(FrameLayout.LayoutParams(-1, -1))
                return view
            }
            else -> {
                val view = PlayerView(context)
                view.setPlayer(player)
                view.setUseController(false)
                view.setFocusable(false)
                view.setFocusableInTouchMode(false)
                // Same FOCUS_BLOCK_DESCENDANTS value as in the kind 0 branch.
                view.setDescendantFocusability(393216)
                view.setLayoutParams(FrameLayout.LayoutParams(-1, -1))
                return view
            }
        }
    }
}
