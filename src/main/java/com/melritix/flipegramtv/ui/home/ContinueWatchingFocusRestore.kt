/*
 * Moves focus onto one continue-watching card after a detail-closed event, each event being
 * handled at most once. Each pass waits (one frame first, then 40 ms), requests focus, waits one
 * more frame, then reads isCardFocused, which focus handling outside this function must update.
 * Success records the event in lastContinueHandledEvent and the optional consume callback. It
 * needs a coroutine with a Compose frame clock.
 */
package com.melritix.flipegramtv.ui.home

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import kotlinx.coroutines.delay

// Restaura el foco en la tarjeta de "seguir viendo" tras cerrar el detalle, con hasta 8 intentos.
internal suspend fun restoreContinueWatchingCardFocus(
    isHomeActive              : Boolean,
    detailClosedEvent         : Int,
    lastConsumedCardRestoreEvent: Int,
    targetProgressRequester   : FocusRequester,
    firstCardFocusRequester   : FocusRequester?,
    item                      : WatchProgressEntity,
    index                     : Int,
    lastContinueHandledEvent  : MutableIntState,
    isCardFocused             : MutableState<Boolean>,
    onConsumeCardRestoreEvent : ((Int) -> Unit)? = null
) {
    if (!isHomeActive) return
    // Event 3 returns here if either marker already holds 3, so a handled event never pulls focus
    // back.
    if (detailClosedEvent == lastContinueHandledEvent.intValue || detailClosedEvent == lastConsumedCardRestoreEvent) return

    repeat(8) { attempt ->
        if (attempt > 0) delay(40L)
        else withFrameNanos { }   // espera a que Compose inserte el nodo en el árbol de focus
        // isHomeActive is a by-value parameter, so this only repeats the entry check; it doesn't
        // see later changes.
        if (!isHomeActive) return
        // requestFocus throws when the requester isn't attached yet, so failures are swallowed and
        // the next attempt retries.
        runCatching { targetProgressRequester.requestFocus() }
        withFrameNanos { }   // deja que onFocusChanged procese el evento de foco
        if (isCardFocused.value) {
            lastContinueHandledEvent.intValue = detailClosedEvent
            onConsumeCardRestoreEvent?.invoke(detailClosedEvent)
            Log.i(
                "TEVEFLIPE_DETAIL_FOCUS",
                "HOME_RESTORE row=CONTINUE_WATCHING itemId=${item.mediaId} index=$index focusVerified=true attempt=${attempt + 1}"
            )
            return
        }
        // Attempt 7 is the eighth and last pass; the fallback doesn't record the event, so it
        // stays unhandled.
        if (attempt == 7) {
            Log.w(
                "TEVEFLIPE_DETAIL_FOCUS",
                "HOME_RESTORE_WARN: row=CONTINUE_WATCHING itemId=${item.mediaId} index=$index focus not acquired after 8 attempts"
            )
            runCatching { firstCardFocusRequester?.requestFocus() }
        }
    }
}
