/*
 * Holds the full argument set of one XuperHeroBillboard call: the featured item with its accent
 * colour, its focus requesters and its action callbacks. It replays these as the restart lambda
 * that the Compose runtime invokes with its current Composer.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import com.melritix.flipegramtv.data.model.MediaItem

/**
 * Runs [XuperHeroBillboard] again with the captured arguments when its recompose scope restarts.
 */
class XuperHeroBillboardRestart(
    private val item: MediaItem,
    private val accentColor: Color,
    private val autoFocus: Boolean,
    private val playFocusRequester: FocusRequester,
    private val onPlay: Function1<Any?, Unit>,
    private val infoFocusRequester: FocusRequester,
    private val favoriteFocusRequester: FocusRequester,
    private val downFocusRequester: FocusRequester,
    private val onInfo: Function0<Unit>,
    private val onFavorite: Function0<Unit>,
    private val onTrailer: Function0<Unit>,
    private val onFocus: Function0<Unit>,
    private val onNavigateUp: Function0<Unit>,
    private val onNavigateDown: Function0<Unit>,
    private val heroTag: String,
    changedFlags: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Six Function0 callbacks run back to back from onInfo to onNavigateDown, and four
        // FocusRequesters appear earlier in the list. A transposed pair would still compile but
        // would wire the wrong action or focus target, so keep the order of XuperHeroBillboard's
        // parameters. The flags value is a fixed constant passed through updateChangedFlags.
        XuperHeroBillboard(
            item, accentColor, autoFocus, playFocusRequester, onPlay, infoFocusRequester, favoriteFocusRequester,
            downFocusRequester, onInfo, onFavorite, onTrailer, onFocus, onNavigateUp, onNavigateDown, heroTag,
            composer, updateChangedFlags(12582913)
        )
    }
}
