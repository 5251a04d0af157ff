/*
 * Each invoke creates a new MutableState<Boolean>, always seeded with the same initialValue.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class BooleanStateFactory(
    private val initialValue: Boolean
) : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(initialValue)
}
