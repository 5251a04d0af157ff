/*
 * Composes MovieDetailScreenKt.MovieActionButton again from the arguments captured when the object
 * is built, passing flag through as the Boolean parameter; the runtime calls invoke with a
 * Composer when the button needs recomposing.
 */
package com.melritix.flipegramtv.ui.detail

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector

/** Recomposes [MovieDetailScreenKt.MovieActionButton] with the captured arguments. */
class MovieActionButtonRestart(
    private val title: String,
    private val icon: ImageVector,
    private val label: String,
    private val flag: Boolean,
    private val focusRequester: FocusRequester?,
    private val modifier: Modifier,
    private val firstCallback: Function1<*, *>?,
    private val secondCallback: Function1<*, *>?,
    private val onClick: Function0<*>,
    private val changed: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as Composer
        // Only the changed mask is adjusted, with its lowest bit set before updateChangedFlags;
        // this call takes no defaults mask.
        val changedFlags = updateChangedFlags(changed or 1)
        MovieDetailScreenKt.MovieActionButton(
            title, icon, label, flag, focusRequester, modifier, firstCallback, secondCallback, onClick, composer,
            changedFlags
        )
        return Unit
    }
}
