/*
 * Handles D-pad movement out of a grid item: GridFocusHandler requests focus on another area when
 * a direction key goes down, and GridFocusProperties gives Compose's focus search left, up and
 * down targets. Both read selectedLetterFilter.value when invoked, so a letter picked later still
 * changes the target. Both treat an empty searchFilteredList as a separate case. Key-ups and keys
 * other than down, up and left return false.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

class GridFocusHandler(
    private val searchFilteredList: List<Any?>, // Pass the list being filtered
    private val selectedLetterFocusRequester: FocusRequester,
    private val alphabetFocusRequester: FocusRequester,
    private val firstGridItemRequester: FocusRequester,
    private val searchContainerFocusRequester: FocusRequester,
    private val index: Int,
    private val sidebarFocusRequester: FocusRequester,
    private val selectedLetterFilter: MutableState<Char?> // Pass the state itself
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        val ne = e.nativeKeyEvent
        if (ne.action != android.view.KeyEvent.ACTION_DOWN) return false
        return when (ne.keyCode) {
            // With items, down tries the selected letter when a filter is set, otherwise the
            // alphabet. If that throws, it retries the alphabet, and if that also throws, or if
            // the list is empty, control falls through to the first grid item.
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (searchFilteredList.isNotEmpty()) {
                    try {
                        (if (selectedLetterFilter.value != null) selectedLetterFocusRequester else alphabetFocusRequester).requestFocus()
                        // Returning from invoke here skips the first-item fallback below.
                        return true
                    } catch (_: Exception) { try { alphabetFocusRequester.requestFocus(); return true } catch (_: Exception) {} }
                }
                try { firstGridItemRequester.requestFocus(); true } catch (_: Exception) { false }
            }
            android.view.KeyEvent.KEYCODE_DPAD_UP    -> { try { searchContainerFocusRequester.requestFocus(); true } catch (_: Exception) { false } }
            android.view.KeyEvent.KEYCODE_DPAD_LEFT  -> {
                // Only the item at index 0 sends left to the sidebar, and every other index
                // returns false.
                if (index == 0) try { sidebarFocusRequester.requestFocus(); true } catch (_: Exception) { false }
                else false
            }
            else -> false
        }
    }
}

class GridFocusProperties(
    private val index: Int,
    private val selectedLetterFocusRequester: FocusRequester,
    private val alphabetFocusRequester: FocusRequester,
    private val searchFilteredList: List<Any?>,
    private val firstGridItemRequester: FocusRequester,
    private val searchContainerFocusRequester: FocusRequester,
    private val sidebarFocusRequester: FocusRequester,
    private val selectedLetterFilter: MutableState<Char?>
) : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        if (index == 0) properties.left = selectedLetterFocusRequester
        properties.up = alphabetFocusRequester
        // Falls back to the sidebar when there is nothing to show
        properties.down = if (searchFilteredList.isNotEmpty()) {
            // With items and a filter such as 'B', down goes to the first grid item, and with
            // items and no filter it goes to the search container.
            if (selectedLetterFilter.value != null) firstGridItemRequester else searchContainerFocusRequester
        } else sidebarFocusRequester
    }
}
