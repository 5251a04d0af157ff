/*
 * Handles the search field's keyboard action. It clears the shared flag, hides the software
 * keyboard if a controller exists, and moves focus to the requester, ignoring any exception from
 * the request. Every kind behaves the same.
 */
package com.melritix.flipegramtv.ui.search

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

class SearchKeyboardActionLambda(val controller: SoftwareKeyboardController?, val requester: FocusRequester, val state: MutableState<Boolean>, val kind: Int) : (KeyboardActionScope) -> Unit {
    override fun invoke(runner: KeyboardActionScope) {
        when (this.kind) {
            // The keyboard is hidden before focus moves, the reverse of the order in
            // SearchFocusKeyboardLambda.
            0 -> { this.state.value = false; this.controller?.hide(); try { this.requester.requestFocus() } catch (e: Exception) {} }
            1 -> { this.state.value = false; this.controller?.hide(); try { this.requester.requestFocus() } catch (e: Exception) {} }
            else -> { this.state.value = false; this.controller?.hide(); try { this.requester.requestFocus() } catch (e: Exception) {} }
        }
    }
}
