/*
 * Watches D-pad arrow presses, counts them in a shared state and logs them under a control label
 * chosen by `kind`. Values 0 to 4 pick BACK_BUTTON, FAVORITE, POSTER, METADATA and PLAY, and any
 * other value picks EXTERNAL_PLAYER. Every branch runs the same steps and returns false, so the
 * event is never consumed and normal focus traversal still happens. Incrementing the
 * `MutableLongState` counter notifies any Compose code that reads it that a user moved focus.
 */
package com.melritix.flipegramtv.ui.series

import android.util.Log

import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

/**
 * Each instance is a key-event handler for one control, fixed by `kind` at construction, so one
 * class serves every control on the screen.
 */
class DpadMoveLogger(
    private val screenTag: String,
    private val userMovedFocusEpoch: MutableLongState,
    private val kind: Int ) : (KeyEvent) -> Boolean
{
    override fun invoke(k: KeyEvent): Boolean {
        // Only the logged `fromControl` label differs between the branches below.
        when (kind) {
            0 -> {
                // The Android key event supplies the raw key code used to build a Compose `Key`
                // for matching.
                val e = k.nativeKeyEvent
                // Key-up events are ignored, so one press counts once; while a key is held, each
                // repeated key-down is counted again.
                if (k.type == KeyEventType.KeyDown) {
                    val dir =
                        when (Key(e.keyCode)) {
                            Key.DirectionLeft -> "LEFT"
                            Key.DirectionRight -> "RIGHT"
                            Key.DirectionUp -> "UP"
                            Key.DirectionDown -> "DOWN"
                            else -> null
                        }
                    if (dir != null) {
                        // The counter's value has no meaning of its own; only the change tells
                        // readers that a move happened.
                        userMovedFocusEpoch.longValue++
                        Log.i("TEVEFLIPE_DETAIL_FOCUS", "DPAD_MOVE screen=$screenTag fromControl=BACK_BUTTON direction=$dir")
                    }
                }
                // Returning false leaves the event unhandled, so the focus system still moves
                // focus in the pressed direction.
                return false
            }
            1 ->  {
                val e = k.nativeKeyEvent
                if (k.type == KeyEventType.KeyDown) {
                    val dir =
                        when (Key(e.keyCode)) {
                            Key.DirectionLeft -> "LEFT"
                            Key.DirectionRight -> "RIGHT"
                            Key.DirectionUp -> "UP"
                            Key.DirectionDown -> "DOWN"
                            else -> null
                        }
                    if (dir != null) {
                        userMovedFocusEpoch.longValue++
                        Log.i("TEVEFLIPE_DETAIL_FOCUS", "DPAD_MOVE screen=$screenTag fromControl=FAVORITE direction=$dir")
                    }
                }
                return false
            }
            // Same steps as above; only the label differs.
            2 -> {
                val e = k.nativeKeyEvent
                if (k.type == KeyEventType.KeyDown) {
                    val dir =
                        when (Key(e.keyCode)) {
                            Key.DirectionLeft -> "LEFT"
                            Key.DirectionRight -> "RIGHT"
                            Key.DirectionUp -> "UP"
                            Key.DirectionDown -> "DOWN"
                            else -> null
                        }
                    if (dir != null) {
                        userMovedFocusEpoch.longValue++
                        Log.i("TEVEFLIPE_DETAIL_FOCUS", "DPAD_MOVE screen=$screenTag fromControl=POSTER direction=$dir")
                    }
                }
                return false
            }
            3 -> {
                val e = k.nativeKeyEvent
                if (k.type == KeyEventType.KeyDown) {
                    val dir =
                        when (Key(e.keyCode)) {
                            Key.DirectionLeft -> "LEFT"
                            Key.DirectionRight -> "RIGHT"
                            Key.DirectionUp -> "UP"
                            Key.DirectionDown -> "DOWN"
                            else -> null
                        }
                    if (dir != null) {
                        userMovedFocusEpoch.longValue++
                        Log.i(
                            "TEVEFLIPE_DETAIL_FOCUS",
                            "DPAD_MOVE screen=$screenTag fromControl=METADATA direction=$dir"
                        )
                    }
                }
                return false
            }
            // Same steps as above; only the label differs.
            4 -> {
                val e = k.nativeKeyEvent
                if (k.type == KeyEventType.KeyDown) {
                    val dir =
                        when (Key(e.keyCode)) {
                            Key.DirectionLeft -> "LEFT"
                            Key.DirectionRight -> "RIGHT"
                            Key.DirectionUp -> "UP"
                            Key.DirectionDown -> "DOWN"
                            else -> null
                        }
                    if (dir != null) {
                        userMovedFocusEpoch.longValue++
                        Log.i("TEVEFLIPE_DETAIL_FOCUS", "DPAD_MOVE screen=$screenTag fromControl=PLAY direction=$dir")
                    }
                }
                return false
            }
            else -> {
                // The fallback covers every `kind` outside 0 to 4, including negative values, so a
                // wrong `kind` is logged as EXTERNAL_PLAYER rather than failing.
                val e = k.nativeKeyEvent
                if (k.type == KeyEventType.KeyDown) {
                    val dir =
                        when (Key(e.keyCode)) {
                            Key.DirectionLeft -> "LEFT"
                            Key.DirectionRight -> "RIGHT"
                            Key.DirectionUp -> "UP"
                            Key.DirectionDown -> "DOWN"
                            else -> null
                        }
                    if (dir != null) {
                        userMovedFocusEpoch.longValue++
                        Log.i("TEVEFLIPE_DETAIL_FOCUS", "DPAD_MOVE screen=$screenTag fromControl=EXTERNAL_PLAYER direction=$dir")
                    }
                }
                // Like the other branches, this one never consumes the key.
                return false
            }
        }
    }
}
