/*
 * Applies one fixed Boolean in two ways, chosen by classId: ids 0 and 1 copy flag into a
 * FocusProperties' canFocus and return Unit. Every other id maps an Int to half its value, negated
 * when flag is false.
 */
package com.melritix.flipegramtv

import androidx.compose.ui.focus.FocusProperties

class MainActivityLambda22(
    val flag: Boolean,
    val classId: Int
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (classId) {
                0 ->
                    {
                        val properties = p1 as FocusProperties
                        properties.canFocus = flag
                        Unit
                    }
                1 ->
                    {
                        val properties = p1 as FocusProperties
                        properties.canFocus = flag
                        Unit
                    }
                2 ->
                    {
                        // Integer division truncates toward zero, so 5 gives 2 when flag is true
                        // and -2 when it is false; the else branch repeats this for any other id.
                        val index = p1 as Int
                        if (flag) {
                            index / 2
                        } else {
                            -index / 2
                        }
                    }
                else ->
                    {
                        val index = p1 as Int
                        if (flag) {
                            index / 2
                        } else {
                            -index / 2
                        }
                    }
            }
}
