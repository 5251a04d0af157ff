/*
 * Performs one of several small edits to a pair of shared states, chosen by variant: marking
 * second true when first holds a string, shortening the text in first, clearing both, or setting
 * first false and second true. The default branch also plays a select sound.
 */
package com.melritix.flipegramtv.ui.detail

import androidx.compose.runtime.MutableState
import com.melritix.flipegramtv.ui.theme.TvSoundManager

class StatePairAction(
    private val first: MutableState<Any?>,
    private val second: MutableState<Any?>,
    private val variant: Int,
) : Function0<Any?> {

    override fun invoke(): Any? {
        when (variant) {
            0 -> {
                // The cast to String? throws ClassCastException if first holds a non-string value;
                // a null value just skips the update.
                if (first.value as String? != null) {
                    second.value = true
                }
                return Unit
            }
            1 -> {
                // Removes the last character of the entered text
                if ((first.value as String).length > 0) {
                    // first must hold a non-null String: "abc" becomes "ab", an empty string stays
                    // empty, and second is set to "" in either case.
                    first.value = (first.value as String).dropLast(1)
                }
                second.value = ""
                return Unit
            }
            2 -> {
                first.value = ""
                second.value = ""
                return Unit
            }
            3 -> {
                first.value = false
                second.value = true
                return Unit
            }
            4 -> {
                first.value = false
                second.value = true
                return Unit
            }
            else -> {
                if (first.value as String? != null) {
                    TvSoundManager.playSelectSound()
                    second.value = true
                }
                return Unit
            }
        }
    }
}
