/*
 * Writes one info log line that sums up the continue-watching row state after a detail screen
 * closes, and does nothing else.
 */
package com.melritix.flipegramtv.ui.home

import android.util.Log
import androidx.compose.runtime.MutableIntState

class XuperTvHomeScreenLambda266(
    val detailClosedEvent: Int,
    val rowKey: String,
    val history: List<Any?>,
    val targetIndex: Int,
    val lastConsumed: Int,
    val isHomeActive: Boolean,
    val lastContinueHandled: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Logs only for a positive event count on the row keyed exactly "CONTINUE_WATCHING"; any
        // other row or a zero event count stays silent.
        if (detailClosedEvent > 0 && rowKey == "CONTINUE_WATCHING") {
            val size: Int = history.size
            // Read when invoke runs, so the log shows this state's current value, while every
            // other logged value was fixed at construction.
            val intValue: Int = lastContinueHandled.intValue
            Log.i(
                "TEVEFLIPE_DETAIL_FOCUS",
                "DEBUG_CONTINUE_ROW displayHistory=" +
                        size +
                        " targetIndex=" +
                        targetIndex +
                        " detailClosedEvent=" +
                        detailClosedEvent +
                        " lastContinueHandled=" +
                        intValue +
                        " lastConsumed=" +
                        lastConsumed +
                        " isHomeActive=" +
                        isHomeActive
            )
        }
    }
}
