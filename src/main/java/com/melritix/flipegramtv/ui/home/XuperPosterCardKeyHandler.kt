/*
 * Builds key-handling closures for the D-pad centre, Enter and numpad Enter keys; each returns
 * true when it consumes the event. The select handler keeps press timing in two caller-owned
 * states that must persist between its KeyDown and KeyUp calls. Chat repair and option select act
 * on release, favourite toggle on the first press, and focus navigation on the down action of Up
 * or Down. Each handler works through what it is given: states, callbacks, a Toast, a click or
 * select sound, or a database call on the IO dispatcher.
 */
package com.melritix.flipegramtv.ui.home

import android.content.Context
import android.view.KeyEvent as AndroidKeyEvent
import android.view.SoundEffectConstants
import android.view.View
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.melritix.flipegramtv.data.db.FavoriteDao
import com.melritix.flipegramtv.data.db.FavoriteMovieEntity
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.telegram.TelegramChatInfo
import com.melritix.flipegramtv.ui.theme.TvSoundManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Select key: a hold of 650 ms (or a system long press) triggers onLongClick, a short press triggers onClick.
fun onKeyEvent(onLongClick: (() -> Unit)?, onClick: () -> Unit, keyDownTime: MutableLongState, isLongPressHandled: MutableState<Boolean>): (KeyEvent) -> Boolean = l@{ keyEvent ->
    val nativeEvent = keyEvent.nativeKeyEvent
    // Any other key returns false, so it passes on unhandled.
    val consumed = if (keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter) {
        when (keyEvent.type) {
            KeyEventType.KeyDown -> {
                val isLongPress = nativeEvent.isLongPress
                // A keyDownTime of 0 means no press is in progress, so auto-repeated KeyDowns keep
                // the first timestamp. Example: the first KeyDown at t=1000 stores 1000, and a
                // repeat at t=1700 gives 700 ≥ 650, so onLongClick fires.
                if (keyDownTime.longValue == 0L) {
                    keyDownTime.longValue = System.currentTimeMillis()
                    isLongPressHandled.value = false
                }
                // The handled flag makes onLongClick fire at most once per hold, however many
                // repeats arrive.
                if (!isLongPressHandled.value && (isLongPress || (System.currentTimeMillis() - keyDownTime.longValue >= 650L))) {
                    // Without onLongClick the flag stays clear, so the later KeyUp runs onClick
                    // and the KeyDown is not consumed.
                    if (onLongClick != null) {
                        isLongPressHandled.value = true
                        onLongClick()
                        return@l true
                    }
                }
                // A KeyDown below the threshold is not consumed; the choice between click and long
                // click waits for KeyUp.
                false
            }
            KeyEventType.KeyUp -> {
                // A KeyUp with no recorded KeyDown gets a duration of 0 and counts as a short
                // press.
                val duration = if (keyDownTime.longValue > 0L) System.currentTimeMillis() - keyDownTime.longValue else 0L
                val wasLongPress = isLongPressHandled.value
                // Both states are reset before any callback runs, so the next press starts clean
                // even if a callback throws.
                keyDownTime.longValue = 0L
                isLongPressHandled.value = false
                if (!wasLongPress) {
                    // A hold of 650 ms or more with no repeat KeyDown still counts as long on
                    // release (down at 0, up at 800 gives onLongClick). If KeyDown already fired
                    // the long press, neither callback runs here.
                    if (duration >= 650L && onLongClick != null) {
                        onLongClick()
                    } else {
                        onClick()
                    }
                }
                // The release is consumed even when no callback ran.
                true
            }
            else -> false
        }
    } else {
        false
    }
    consumed
}

fun <T> chatRepairKeyHandler(chat: TelegramChatInfo, onRepairChat: ((Long) -> Unit)?, context: Context, chatMenuState: MutableState<T?>): (KeyEvent) -> Boolean = { keyEvent ->
    if (keyEvent.type == KeyEventType.KeyUp && (keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter)) {
        val chatId = chat.id
        // The menu state is cleared first, then repair is requested by chat id; the Toast shows
        // even when onRepairChat is null.
        chatMenuState.value = null
        onRepairChat?.invoke(chatId)
        Toast.makeText(context, "Reparando ${chat.title}...", Toast.LENGTH_SHORT).show()
        true
    } else {
        false
    }
}

// Down asks the override first and otherwise focuses downRequester; up falls back to moving focus when the requester fails.
fun focusNavigationKeyHandler(onDownOverride: (() -> Boolean)?, downRequester: FocusRequester, upRequester: FocusRequester, focusManager: FocusManager): (KeyEvent) -> Boolean = handler@{ keyEvent ->
    val nativeEvent = keyEvent.nativeKeyEvent
    // Only down actions are examined; releases and all other keys return false.
    if (nativeEvent.action == AndroidKeyEvent.ACTION_DOWN) {
        if (nativeEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN) {
            // An override that returns true consumes the event; false falls through to the normal
            // down focus move.
            if (onDownOverride != null && onDownOverride()) {
                return@handler true
            }
            // An exception from requestFocus is discarded, and Down is still consumed.
            try {
                downRequester.requestFocus()
            } catch (e: Exception) {
            }
            return@handler true
        }
        if (nativeEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP) {
            try {
                upRequester.requestFocus()
            } catch (e: Exception) {
                // moveFocus runs only if upRequester.requestFocus throws.
                focusManager.moveFocus(FocusDirection.Up)
            }
            return@handler true
        }
    }
    false
}

fun <T> optionSelectKeyHandler(view: View, option: String, selectedOption: MutableState<String>, dialogState: MutableState<T?>): (KeyEvent) -> Boolean = { keyEvent ->
    if (keyEvent.type == KeyEventType.KeyUp && (keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter)) {
        // Failure to play the click is ignored, so the selection still happens.
        try {
            view.playSoundEffect(SoundEffectConstants.CLICK)
        } catch (e: Exception) {
        }
        // The option is stored before the dialog state is nulled.
        selectedOption.value = option
        dialogState.value = null
        true
    } else {
        false
    }
}

fun favoriteToggleKeyHandler(scope: CoroutineScope, favoriteDao: FavoriteDao, item: MediaItem, isFavorite: State<Boolean>): (KeyEvent) -> Boolean = { keyEvent ->
    if (keyEvent.type == KeyEventType.KeyDown && keyEvent.nativeKeyEvent.repeatCount == 0 && (keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter)) {
        TvSoundManager.playSelectSound()
        scope.launch(Dispatchers.IO) {
            // isFavorite is read when the coroutine runs. It then deletes by item.id or inserts an
            // entity built from item.
            if (isFavorite.value) favoriteDao.deleteFavorite(item.id) else favoriteDao.insertFavorite(FavoriteMovieEntity.fromMediaItem(item))
        }
        true
    } else {
        false
    }
}
