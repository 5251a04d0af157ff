/*
 * One function class whose behaviour is fixed by variant at construction. Variant 0 casts its
 * argument to a Compose KeyEvent; on a D-pad left down action it focuses the FocusRequester stored
 * at index 2 of list. Every other variant treats its argument as an index into list and returns a
 * fixed string tag or null. A non-number argument throws ClassCastException, and an index outside
 * list throws IndexOutOfBoundsException.
 */
package com.melritix.flipegramtv.ui.home

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

// Variant 0 is a key handler; the other variants return the lazy-list content type of an item.
class XuperSettingsListItemLambda(private val list: List<*>, private val variant: Int) : (Any?) -> Any? {

    override fun invoke(obj: Any?): Any? {
        return when (variant) {
            0 -> {
                // Throws ClassCastException if obj is not a KeyEvent.
                val nativeKeyEvent = (obj as KeyEvent).nativeKeyEvent
                if (nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN && nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT) {
                    // A missing index 2, a non-FocusRequester element there, or a failing
                    // requestFocus is caught and yields false.
                    try {
                        (list[2] as FocusRequester).requestFocus()
                        return true
                    } catch (e: Exception) {
                    }
                }
                false
            }
            1 -> {
                // The element is read and then discarded, but the read still throws for an index
                // outside list.
                list[(obj as Number).toInt()]
                null
            }
            2 -> {
                list[(obj as Number).toInt()]
                null
            }
            3 -> {
                list[(obj as Number).toInt()]
                null
            }
            4 -> {
                list[(obj as Number).toInt()]
                null
            }
            5 -> {
                // Only variants 5, 6, 7, 9 and 13 return a tag; all others return null. Example:
                // variant 9 with obj 3 returns "poster_card" when list has at least 4 elements.
                list[(obj as Number).toInt()]
                "category_card"
            }
            6 -> {
                list[(obj as Number).toInt()]
                "category_row"
            }
            7 -> {
                list[(obj as Number).toInt()]
                "continue_card"
            }
            8 -> {
                list[(obj as Number).toInt()]
                null
            }
            9 -> {
                list[(obj as Number).toInt()]
                "poster_card"
            }
            10 -> {
                list[(obj as Number).toInt()]
                null
            }
            11 -> {
                list[(obj as Number).toInt()]
                null
            }
            12 -> {
                list[(obj as Number).toInt()]
                null
            }
            13 -> {
                list[(obj as Number).toInt()]
                "episode_row"
            }
            else -> {
                list[(obj as Number).toInt()]
                null
            }
        }
    }
}
