/*
 * Moves D-pad focus away from a card in a grid in two ways: CardFocusHandler acts on raw key
 * events and requests focus itself, while CardFocusProperties only sets left and up targets for
 * Compose's focus search. Both follow the same rules: left goes to the sidebar from the left
 * column, and up from the first row goes to the selected letter when a filter is set, to the
 * alphabet when it is not, or to the selected chip when the list is empty. The filter is read
 * through MutableState at each call, not at construction.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

class CardFocusHandler(
    private val isLeftColumn: Boolean,
    private val sidebarFocusRequester: FocusRequester,
    private val isFirstRow: Boolean,
    private val searchFilteredList: List<Any?>, // Pass the list being filtered
    private val selectedLetterFocusRequester: FocusRequester, // Target when a letter filter is set
    private val alphabetFocusRequester: FocusRequester,
    private val selectedChipFocusRequester: FocusRequester, // Target when the filtered list is empty
    private val selectedLetterFilter: MutableState<Char?> // Pass the state itself
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        val ne = e.nativeKeyEvent
        // Only key-down is acted on, and every other action returns false so the key is not
        // consumed.
        if (ne.action != android.view.KeyEvent.ACTION_DOWN) return false
        return when (ne.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                // If requestFocus throws, the exception is caught and false is returned, so the
                // press counts as unhandled.
                if (isLeftColumn) try { sidebarFocusRequester.requestFocus(); true } catch (_: Exception) { false }
                else false
            }
            android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                if (isFirstRow) try {
                    if (searchFilteredList.isNotEmpty()) (if (selectedLetterFilter.value != null) selectedLetterFocusRequester else alphabetFocusRequester).requestFocus()
                    else selectedChipFocusRequester.requestFocus()
                    true
                } catch (_: Exception) { try { selectedChipFocusRequester.requestFocus(); true } catch (_: Exception) { false } }
                else false
            }
            else -> false
        }
    }
}

class CardFocusProperties(
    private val isLeftColumn: Boolean,
    private val sidebarFocusRequester: FocusRequester,
    private val isFirstRow: Boolean,
    private val searchFilteredList: List<Any?>,
    private val selectedLetterFocusRequester: FocusRequester,
    private val alphabetFocusRequester: FocusRequester,
    private val selectedChipFocusRequester: FocusRequester,
    private val selectedLetterFilter: MutableState<Char?>
) : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        if (isLeftColumn) properties.left = sidebarFocusRequester
        if (isFirstRow) {
            properties.up = if (searchFilteredList.isNotEmpty()) {
                if (selectedLetterFilter.value != null) selectedLetterFocusRequester else alphabetFocusRequester
            } else selectedChipFocusRequester
        }
    }
}
