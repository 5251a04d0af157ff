package com.melritix.flipegramtv.ui.home

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/**
 * Restores focus after the detail screen closes: to the hero button the user
 * came from (HERO_INFO / HERO_PLAY) or, with no known origin, to the content
 * grid. Waits one frame before requesting focus.
 */
internal suspend fun restoreHeroFocus(
    isHomeActive: Boolean,
    detailClosedEvent: Int,
    lastConsumedHeroRestoreEvent: Int,
    onConsumeHeroRestoreEvent: ((Int) -> Unit)?,
    lastFocusedRowKey: String?,
    infoButtonFocusRequester: FocusRequester,
    playButtonFocusRequester: FocusRequester,
    lastFocusedMovieId: String?,
    activeContentRequester: FocusRequester,
    lastHandledDetailClosedEvent: androidx.compose.runtime.MutableIntState,
    isSidebarFocused: MutableState<Boolean>,
    lastNavOrigin: MutableState<NavigationFocusOrigin?>,
) {
    if (!isHomeActive) return

    // Each close event is handled once. Zero means no close yet, and an event already handled here
    // or already consumed by the caller is skipped.
    if (detailClosedEvent > 0 && detailClosedEvent != lastHandledDetailClosedEvent.intValue && detailClosedEvent != lastConsumedHeroRestoreEvent) {
        // This is marked before the first frame wait, so a restart carrying the same event does
        // not restore focus twice.
        lastHandledDetailClosedEvent.intValue = detailClosedEvent
        onConsumeHeroRestoreEvent?.invoke(detailClosedEvent)
        // Resetear sidebar flag — el usuario regresa al hero
        isSidebarFocused.value = false
        // Resolver origen: capturar sin resetear todavía
        val originRaw = lastNavOrigin.value
        // An explicit navigation origin wins. The last focused row key only fills in when no
        // origin was recorded.
        val originResolved = originRaw ?: when (lastFocusedRowKey) {
            "HERO_INFO" -> NavigationFocusOrigin.HERO_INFO
            "HERO_PLAY" -> NavigationFocusOrigin.HERO_PLAY
            else -> null
        }
        // Ya tenemos el origen — resetear
        lastNavOrigin.value = null

        // A null origin and any other origin value both fall to the content branch.
        when (originResolved) {
            NavigationFocusOrigin.HERO_INFO -> {
                // Esperar un frame antes de solicitar foco
                androidx.compose.runtime.withFrameNanos { }
                if (!isHomeActive) return

                try {
                    infoButtonFocusRequester.requestFocus()
                    Log.i("TEVEFLIPE_DETAIL_FOCUS", "HOME_RESTORE origin=HERO_INFO target=HERO_INFO_BUTTON")
                } catch (_: Exception) {
                    // The play button is the fallback when the info button request throws.
                    try {
                        playButtonFocusRequester.requestFocus()
                    } catch (_: Exception) {}
                }
            }
            NavigationFocusOrigin.HERO_PLAY -> {
                androidx.compose.runtime.withFrameNanos { }
                if (!isHomeActive) return
                try {
                    playButtonFocusRequester.requestFocus()
                    Log.i("TEVEFLIPE_DETAIL_FOCUS", "HOME_RESTORE origin=HERO_PLAY target=HERO_PLAY_BUTTON")
                } catch (_: Exception) {}
            }
            else -> {
                // Origen desconocido: un frame y foco al contenido
                androidx.compose.runtime.withFrameNanos { }
                if (!isHomeActive) return
                // When a movie id is remembered, nothing is requested here.
                if (lastFocusedMovieId == null) {
                    // Fallback: CONTENT_GRID raíz, si falla el botón de reproducir
                    try {
                        activeContentRequester.requestFocus()
                    } catch (_: Exception) {
                        try {
                            playButtonFocusRequester.requestFocus()
                        } catch (_: Exception) {}
                    }
                }
            }
        }
    }
}
