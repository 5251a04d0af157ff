/*
 * Function object that renders PlayerMenuOverlay with the captured title, row labels, selection,
 * options and callbacks when invoked with a Composer. Its flags come from the stored changed mask
 * with the lowest bit set, passed through updateChangedFlags; it ignores its second argument and
 * returns Unit.
 */
package com.melritix.flipegramtv.ui.player

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class PlayerMenuOverlayLambda(
    val title: String,
    val rowLabels: List<String>,
    val selectedIndex: Int,
    val onSelect: Function2<Composer, Int, Unit>,
    val options: List<Any?>,
    val optionIndex: Int,
    val onOption: (Any?) -> Unit,
    val onDismiss: () -> Unit,
    val onBack: () -> Unit,
    val changed: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val composer = composerArg as Composer
        val flags = updateChangedFlags(changed or 1)
        PlayerMenuOverlay(title, rowLabels, selectedIndex, onSelect, options, optionIndex, onOption, onDismiss, onBack, composer, flags)
        return Unit
    }
}
