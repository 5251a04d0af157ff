/*
 * Focus and text-input callbacks that write into two Compose MutableState holders, with
 * switching_field choosing which handler runs. Every branch stores into targetState first and only
 * then may update linkedState. Focus branches expect a FocusState argument and the text branch a
 * String; any other argument fails its cast with ClassCastException.
 */
package com.melritix.flipegramtv.ui.search

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

public final class SearchScreenKtExternalSyntheticLambda1(
    @JvmField val targetState: MutableState<*>,
    @JvmField val linkedState: MutableState<*>,
    @JvmField val switching_field: Int
) : Function1<Any?, Any> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(obj: Any?): Any {
        // These casts are unchecked, so a state holding the wrong type only fails later, when its
        // value is cast to Boolean or String.
        val target = targetState as MutableState<Any?>
        val linked = linkedState as MutableState<Any?>
        when (switching_field) {
            0 -> {
                val it = obj as FocusState
                target.value = it.isFocused
                // Branches 0, 2 and 4 clear the linked flag on focus loss only when it is
                // currently true, so linkedState must hold a Boolean or this read throws.
                if (!it.isFocused && linked.value as Boolean) {
                    linked.value = false
                }
                return Unit
            }
            1 -> {
                val it2 = obj as String
                // Appends the incoming text to the linked string and empties the target: linked
                // "ab" with input "c" becomes "abc" and target becomes "".
                target.value = ""
                linked.value = (linked.value as String) + it2
                return Unit
            }
            2 -> {
                val it3 = obj as FocusState
                target.value = it3.isFocused
                if (!it3.isFocused && linked.value as Boolean) {
                    linked.value = false
                }
                return Unit
            }
            3 -> {
                val it4 = obj as FocusState
                target.value = it4.isFocused
                // Branches 3, 5 and else clear the linked flag only when neither this node nor any
                // child holds focus, so moving focus into a child keeps it set.
                if (!it4.isFocused && !it4.hasFocus) {
                    linked.value = false
                }
                return Unit
            }
            4 -> {
                val it5 = obj as FocusState
                target.value = it5.isFocused
                if (!it5.isFocused && linked.value as Boolean) {
                    linked.value = false
                }
                return Unit
            }
            5 -> {
                val it6 = obj as FocusState
                target.value = it6.isFocused
                if (!it6.isFocused && !it6.hasFocus) {
                    linked.value = false
                }
                return Unit
            }
            else -> {
                val it7 = obj as FocusState
                target.value = it7.isFocused
                if (it7.isFocused) {
                    Log.i("TEVEFLIPE_DETAIL_FOCUS", "FOCUS_CHANGE control=SEARCH_CONTAINER focused=true time=" + System.currentTimeMillis())
                }
                if (!it7.isFocused && !it7.hasFocus) {
                    linked.value = false
                }
                return Unit
            }
        }
    }
}
