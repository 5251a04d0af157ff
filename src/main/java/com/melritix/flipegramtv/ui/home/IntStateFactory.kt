/*
 * Each invoke builds a value from the fixed Int. When classId is 1, the value comes from
 * TeVeJoinedDataSource.joinedValueFor. Every other classId, including unlisted ones, gets a new
 * mutable int state seeded with value.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.mutableIntStateOf
import com.melritix.flipegramtv.data.stream.v3.TeVeJoinedDataSource

// Several int-valued factories share this class; classId selects which one runs.
internal class IntStateFactory(
    private val value: Int,
    private val classId: Int
) : () -> Any? {
    override fun invoke(): Any? = when (classId) {
        0 -> mutableIntStateOf(value)
        1 -> TeVeJoinedDataSource.joinedValueFor(value)
        2 -> mutableIntStateOf(value)
        3 -> mutableIntStateOf(value)
        4 -> mutableIntStateOf(value)
        5 -> mutableIntStateOf(value)
        else -> mutableIntStateOf(value)
    }
}
