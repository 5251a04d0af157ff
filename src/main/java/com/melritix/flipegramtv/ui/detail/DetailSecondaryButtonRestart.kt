/*
 * Rebuilds a call to MovieDetailScreenKt.DetailSecondaryButton from the arguments captured at
 * construction, so the button can be composed again with the same inputs whenever the runtime
 * hands this object a Composer.
 */
package com.melritix.flipegramtv.ui.detail

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Recomposes [MovieDetailScreenKt.DetailSecondaryButton] with the captured arguments. */
class DetailSecondaryButtonRestart(
    private val title: String,
    private val icon: ImageVector,
    private val label: String,
    private val focusRequester: FocusRequester?,
    private val modifier: Modifier,
    private val color: Color?,
    private val firstCallback: Function1<*, *>?,
    private val secondCallback: Function1<*, *>?,
    private val onClick: Function0<*>,
    private val changed: Int,
    private val defaults: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as Composer
        // Sets the lowest bit of the captured changed mask and lets updateChangedFlags normalise
        // it before it is passed on; defaults goes through unchanged, so any omitted parameters
        // keep their default values.
        val changedFlags = updateChangedFlags(changed or 1)
        MovieDetailScreenKt.DetailSecondaryButton(
            title, icon, label, focusRequester, modifier, color, firstCallback, secondCallback, onClick, composer,
            changedFlags, defaults
        )
        return Unit
    }
}
