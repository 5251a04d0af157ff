package androidx.compose.foundation.lazy

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Requests focus, retrying up to five times with a growing delay between attempts.
 */
internal suspend fun CoroutineScope.requestFocusWithRetry(itemFocusRequester: FocusRequester) {
    var requestCounter = 1
    while (requestCounter < 6) {
        // Waits before every attempt, the first included: 80, 160, 240, 320, then 400 ms.
        val exponentialDelay = requestCounter * 80L
        delay(exponentialDelay)
        try {
            itemFocusRequester.requestFocus()
            return
        } catch (_: Exception) {
            // Try again after the next delay.
        }
        // A fifth failure ends the loop without rethrowing.
        requestCounter++
    }
}
