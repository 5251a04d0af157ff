/*
 * Opens on-screen text entry. Whatever the kind, it sets the shared flag to true, requests focus
 * while swallowing any exception, then shows the software keyboard when a controller exists.
 */
package com.melritix.flipegramtv.ui.search

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

class SearchFocusKeyboardLambda(val requester: FocusRequester, val controller: SoftwareKeyboardController?, val state: MutableState<Boolean>, val kind: Int) : () -> Unit {
    override fun invoke() {
        when (this.kind) {
            // The flag is set before focus is requested, so a failed request still leaves it true
            // and the keyboard is still shown.
            0 -> { this.state.value = true; try { this.requester.requestFocus() } catch (e: Exception) {}; this.controller?.show() }
            1 -> { this.state.value = true; try { this.requester.requestFocus() } catch (e: Exception) {}; this.controller?.show() }
            else -> { this.state.value = true; try { this.requester.requestFocus() } catch (e: Exception) {}; this.controller?.show() }
        }
    }
}
