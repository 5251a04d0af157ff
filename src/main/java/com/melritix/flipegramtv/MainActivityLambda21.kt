/*
 * Performs one zero-argument action on the MutableState in settingsOpen, chosen by classId. Write
 * branches set the state to true, false, null or an empty string, toggle a Boolean, trim a string
 * by one character, or log a dialog opening before setting true. Read branches return the state's
 * value, wrap a stored builder lambda in lazy list or grid content, or call a stored factory.
 * Write branches return Unit and read branches return the value they produce, so callers must pair
 * a classId with a state holding the matching type.
 */
package com.melritix.flipegramtv

import android.util.Log

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridIntervalContent
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * classId is fixed per instance; the state is the only data any branch reads or writes.
 */
class MainActivityLambda21(
    val settingsOpen: MutableState<Any?>,
    val classId: Int
) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (classId) {
                0 ->
                    {
                        settingsOpen.value =
                            true
                        Unit
                    }
                1 ->
                    {
                        // The state must hold a LazyListScope builder; each call wraps it in a new
                        // LazyListIntervalContent, with no caching between calls, and branch 2
                        // does the same for a grid.
                        LazyListIntervalContent(settingsOpen.value as LazyListScope.() -> Unit)
                    }
                2 ->
                    {
                        LazyGridIntervalContent(settingsOpen.value as LazyGridScope.() -> Unit)
                    }
                3 ->
                    {
                        (settingsOpen.value as () -> Any?).invoke() as LazyLayoutItemProvider
                    }
                4 ->
                    {
                        (settingsOpen?.value as List<*>?)
                    }
                5 ->
                    {
                        // Throws if the state holds null or a non-Boolean, rather than treating it
                        // as false.
                        settingsOpen.value as Boolean
                    }
                6 ->
                    {
                        // Branches 6 to 8 fail with IllegalStateException "Required value was
                        // null." until coordinates have been stored, so they must only run after
                        // layout has written them.
                        val value = settingsOpen.value as LayoutCoordinates?
                        if (value != null) {
                            value
                        } else {
                            error("Required value was null.")
                        }
                    }
                7 ->
                    {
                        val value = settingsOpen.value as LayoutCoordinates?
                        if (value != null) {
                            value
                        } else {
                            error("Required value was null.")
                        }
                    }
                8 ->
                    {
                        val value = settingsOpen.value as LayoutCoordinates?
                        if (value != null) {
                            value
                        } else {
                            error("Required value was null.")
                        }
                    }
                9 ->
                    {
                        settingsOpen.value =
                            true
                        Unit
                    }
                10 -> {
                    // Branches 10 to 13 negate the stored Boolean in place, for example false
                    // becomes true; branch 17 does the same with an if/else.
                    settingsOpen.value =
                        !(settingsOpen.value as Boolean)
                    Unit
                }
                11 -> {
                    settingsOpen.value =
                        !(settingsOpen.value as Boolean)
                    Unit
                }
                12 -> {
                    settingsOpen.value =
                        !(settingsOpen.value as Boolean)
                    Unit
                }
                13 -> {
                    settingsOpen.value =
                        !(settingsOpen.value as Boolean)
                    Unit
                }
                14 -> {
                    // Works as a backspace: "abc" becomes "ab", and an empty string is left
                    // unchanged instead of failing in dropLast.
                    if ((settingsOpen.value as String).isNotEmpty()) {
                        settingsOpen.value =
                            (settingsOpen.value as String).dropLast(1)
                    }
                    Unit
                }
                15 ->
                    {
                        // Branches 15, 16 and 27 clear to an empty string, while branches 18 and
                        // 21 store null; a later String read with a non-null cast only works after
                        // the empty-string clear.
                        settingsOpen.value = ""
                        Unit
                    }
                16 ->
                    {
                        settingsOpen.value = ""
                        Unit
                    }
                17 -> {
                    if (settingsOpen.value as Boolean) {
                        settingsOpen.value =
                            false
                    } else {
                        settingsOpen.value =
                            true
                    }
                    Unit
                }
                18 ->
                    {
                        settingsOpen.value = null
                        Unit
                    }
                19 -> {
                    settingsOpen.value =
                        false
                    Unit
                }
                20 -> {
                    settingsOpen.value =
                        false
                    Unit
                }
                21 ->
                    {
                        settingsOpen.value = null
                        Unit
                    }
                22 -> {
                    settingsOpen.value =
                        false
                    Unit
                }
                23 -> {
                    // Branches 23 and 24 log an info line under the same tag before setting the
                    // state to true, so the log line precedes the state change.
                    Log.i(
                        "TEVEFLIPE_DETAIL_FOCUS",
                        "DIALOG_EVENT screen=MOVIE_DETAIL dialog=METADATA state=OPENED"
                    )
                    settingsOpen.value =
                        true
                    Unit
                }
                24 -> {
                    Log.i(
                        "TEVEFLIPE_DETAIL_FOCUS",
                        "DIALOG_EVENT screen=MOVIE_DETAIL dialog=POSTER state=OPENED"
                    )
                    settingsOpen.value =
                        true
                    Unit
                }
                25 -> {
                    settingsOpen.value =
                        true
                    Unit
                }
                26 -> {
                    settingsOpen.value =
                        false
                    Unit
                }
                27 ->
                    {
                        settingsOpen.value = ""
                        Unit
                    }
                28 -> {
                    settingsOpen.value =
                        true
                    Unit
                }
                else -> {
                    // Every unmatched classId, including negative ones and values over 28, sets
                    // the state to false.
                    settingsOpen.value =
                        false
                    Unit
                }
            }
}
