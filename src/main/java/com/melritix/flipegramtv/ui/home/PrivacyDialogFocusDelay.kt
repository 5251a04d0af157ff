/*
 * Suspends the caller for a pause picked by delayTime, then asks a Compose FocusRequester to take
 * focus and swallows any exception the request throws. Most values make one request after a fixed
 * pause. Values 5, 6, 7, 8 and 10 make a second request after a further pause, so focus gets
 * another chance if the first request comes too early. Any value not listed uses the else branch,
 * which has the shortest pause. It must run in a coroutine, and cancelling that coroutine during a
 * delay skips every later request.
 */
package com.melritix.flipegramtv.ui.home

import android.util.Log
import androidx.compose.ui.focus.FocusRequester

/** Waits for the delay sequence selected by [delayTime], then requests focus, ignoring focus failures. */
@Suppress("SwallowedException")
internal suspend fun requestDialogFocusAfterDelay(focusRequester: FocusRequester, delayTime: Int) {
    // Pauses are in milliseconds, as kotlinx.coroutines.delay takes them; for example, 1 waits 300
    // ms before its only request.
    when (delayTime) {
        0 -> {
            kotlinx.coroutines.delay(100)
            try {
                focusRequester.requestFocus()
            } catch (e: Exception) {
            }
        }
        1 -> {
            kotlinx.coroutines.delay(300)
            try {
                focusRequester.requestFocus()
            } catch (e: Exception) {
            }
        }
        2 -> {
            kotlinx.coroutines.delay(100)
            try {
                focusRequester.requestFocus()
            } catch (e: Exception) {
            }
        }
        3 -> {
            kotlinx.coroutines.delay(100)
            try {
                focusRequester.requestFocus()
            } catch (e: Exception) {
                // Only this branch records the failure, as a warning with the exception message;
                // the others drop it silently.
                Log.w("ChannelSelectorScreen", "Failed to focus dialog button: ${e.message}")
            }
        }
        4 -> {
            kotlinx.coroutines.delay(100)
            try {
                focusRequester.requestFocus()
            } catch (e: Exception) {
            }
        }
        // Values 5 and 10 share this branch, with requests at 120 ms and at 370 ms after the call
        // began.
        5, 10 -> {
            kotlinx.coroutines.delay(120)
            focusRequester.let { requester ->
                try {
                    requester.requestFocus()
                } catch (ignored: Exception) {
                }
            }
            kotlinx.coroutines.delay(250)
            focusRequester.let { requester ->
                try {
                    requester.requestFocus()
                } catch (ignored: Exception) {
                }
            }
        }
        // Same timing as 5 and 10, with the exception handling moved into requestFocusQuietly.
        6 -> {
            kotlinx.coroutines.delay(120)
            requestFocusQuietly(focusRequester)
            kotlinx.coroutines.delay(250)
            requestFocusQuietly(focusRequester)
        }
        7 -> {
            kotlinx.coroutines.delay(120)
            try {
                focusRequester.requestFocus()
            } catch (e: Exception) {
            }
            kotlinx.coroutines.delay(250)
            try {
                focusRequester.requestFocus()
            } catch (e: Exception) {
            }
        }
        // Requests come at 200 ms and then at 600 ms after the call began.
        8 -> {
            kotlinx.coroutines.delay(200)
            requestFocusQuietly(focusRequester)
            kotlinx.coroutines.delay(400)
            requestFocusQuietly(focusRequester)
        }
        9 -> {
            kotlinx.coroutines.delay(150)
            requestFocusQuietly(focusRequester)
        }
        11 -> {
            kotlinx.coroutines.delay(100)
            try {
                focusRequester.requestFocus()
            } catch (ignored: Exception) {
            }
        }
        12 -> {
            kotlinx.coroutines.delay(100)
            try {
                focusRequester.requestFocus()
            } catch (ignored: Exception) {
            }
        }
        13 -> {
            kotlinx.coroutines.delay(100)
            try {
                focusRequester.requestFocus()
            } catch (ignored: Exception) {
            }
        }
        14 -> {
            kotlinx.coroutines.delay(120)
            try {
                focusRequester.requestFocus()
            } catch (e: Exception) {
            }
        }
        15 -> {
            kotlinx.coroutines.delay(100)
            try {
                focusRequester.requestFocus()
            } catch (ignored: Exception) {
            }
        }
        else -> {
            // Any unlisted value, negatives included, waits 50 ms before its one request.
            kotlinx.coroutines.delay(50)
            try {
                focusRequester.requestFocus()
            } catch (e: Exception) {
            }
        }
    }
}

/**
 * Requests focus once and discards any Exception, so a failed first request never stops the second
 * delay and request that follow it.
 */
private fun requestFocusQuietly(focusRequester: FocusRequester) {
    try {
        focusRequester.requestFocus()
    } catch (ignored: Exception) {
    }
}
