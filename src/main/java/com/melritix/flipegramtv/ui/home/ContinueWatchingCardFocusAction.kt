/*
 * Binds one progress item to an optional focus callback as a no-argument function; a null callback
 * makes invoking it a no-op.
 */
package com.melritix.flipegramtv.ui.home

import com.melritix.flipegramtv.data.db.WatchProgressEntity

class ContinueWatchingCardFocusAction(
    private val onCardFocused: ((WatchProgressEntity) -> Unit)?,
    private val item: WatchProgressEntity
) : () -> Unit {
    override fun invoke() {
        onCardFocused?.invoke(item)
    }
}
