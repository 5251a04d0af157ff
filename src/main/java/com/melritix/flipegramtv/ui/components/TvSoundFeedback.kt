package com.melritix.flipegramtv.ui.components

import android.content.Context
import android.view.View
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalView
import com.melritix.flipegramtv.ui.theme.TvSoundManager

/**
 * Plays the move sound when this control gains focus and the select sound when a confirm key is
 * released on it. It goes before the control's clickable or focusable, whose focus it observes;
 * the key is seen before the control's own handlers and never consumed, so the click still runs.
 */
fun Modifier.tvSoundFeedback(): Modifier = composed {
    val view = LocalView.current
    // Both handlers are rebuilt only when the View changes; the chain is the caller's modifier,
    // then the focus handler, then the key handler.
    val onFocus = remember(view) {
        { state: FocusState ->
            if (state.isFocused) {
                view.loadNavigationSoundsPreference()
                TvSoundManager.playMoveSound()
            }
        }
    }
    val onKey = remember(view) {
        { event: KeyEvent ->
            if (event.type == KeyEventType.KeyUp &&
                (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter)
            ) {
                view.loadNavigationSoundsPreference()
                TvSoundManager.playSelectSound()
            }
            false
        }
    }
    onFocusChanged(onFocus).onPreviewKeyEvent(onKey)
}

/** The settings switch (ToggleSoundPreference) stores the choice under "pref_navigation_sounds". */
private fun View.loadNavigationSoundsPreference() {
    TvSoundManager.isSoundEnabled = context.getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE)
        .getBoolean("pref_navigation_sounds", true)
}
