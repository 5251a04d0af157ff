/*
 * Sets focus targets on the given FocusProperties and reads the shared state to choose them, with
 * classId deciding how the state is read.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

class XuperTvHomeScreenKtExternalSyntheticLambda180(
    val firstRequester: FocusRequester,
    val secondRequester: FocusRequester,
    val thirdRequester: FocusRequester,
    val state: MutableState<Any?>,
    val classId: Int
) : Function1<Any?, Any?> {

    override fun invoke(propertiesArg: Any?): Any? {
        val properties = propertiesArg as FocusProperties
        when (classId) {
            0 -> {
                // Id 0 reads the state as a nullable Char: a value sends up to firstRequester, and
                // null sends it to secondRequester.
                properties.up = if ((state.value as Char?) != null) firstRequester else secondRequester
                properties.left = thirdRequester
            }
            else -> {
                properties.left = firstRequester
                properties.right = secondRequester
                // An empty list leaves down at its default.
                if (!(state.value as List<*>).isEmpty()) {
                    properties.down = thirdRequester
                }
            }
        }
        return Unit
    }
}
