/*
 * Each instance is a one-argument callback whose `classId` selects one of thirty behaviours over
 * one shared `MutableState`. These behaviours set a flag, record focus, store text, track which
 * named section holds focus, read a speech-recognition result, or set `FocusProperties.canFocus`.
 * Ids 6 to 12 share one state to name the single focused section: a gain always overwrites it, but
 * a loss clears it only if it still names that section. This way a late loss event from one
 * section cannot erase a gain that another section already recorded. Id 5 is the only branch that
 * returns an object instead of `Unit`.
 */
package com.melritix.flipegramtv.ui.home

import android.app.Activity
import android.speech.RecognizerIntent
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.text.`TextFieldPressGestureFilterKt$tapPressTextFieldModifier$lambda$0$1$0$$inlined$onDispose$1`
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusState
import com.melritix.flipegramtv.ui.components.correctMetadataDialogState

/** Shared state-updating callback; [classId] selects which callback body runs. */
class XuperTvHomeScreenLambda10(
    private val state: MutableState<Any?>,
    private val classId: Int,
) : Function1<Any?, Any?> {
    /**
     * Declared to return `Any?` so id 5 can hand back its object; every other branch falls through
     * to the final `Unit`.
     */
    override fun invoke(p1: Any?): Any? {
        // Ids outside 0..28 fall to the last branch, which sets `canFocus` straight from the
        // state; that state must then hold a non-null Boolean or the cast throws.
        when (classId) {
            0 -> {
                state.value = true
            }
            1 -> {
                (p1 as FocusProperties).canFocus = correctMetadataDialogState(state = state)
            }
            2 -> {
                // A null or non-String argument throws at the cast.
                state.value = p1 as String
            }
            3 -> {
                state.value = (p1 as FocusState).hasFocus
            }
            4 -> {
                state.value = (p1 as FocusState).hasFocus
            }
            5 -> {
                // This cast only asserts the argument type; the scope itself is not used.
                p1 as DisposableEffectScope
                // The returned object is built from the same state and the constant 1.
                return `TextFieldPressGestureFilterKt$tapPressTextFieldModifier$lambda$0$1$0$$inlined$onDispose$1`(
                    state,
                    1,
                )
            }
            6 -> {
                // Here `p1` is a plain Boolean focus flag, not a `FocusState`.
                val focusState = p1 as Boolean
                when {
                    focusState -> {
                        state.value = "PLAY"
                    }
                    (state.value as String?) == "PLAY" -> {
                        state.value = null
                    }
                }
            }
            // Same gain-or-conditional-clear pattern as id 6, using this section's label; ids 8 to
            // 12 repeat it.
            7 -> {
                val focusState = p1 as Boolean
                when {
                    focusState -> {
                        state.value = "EXTERNAL_PLAYER"
                    }
                    (state.value as String?) == "EXTERNAL_PLAYER" -> {
                        state.value = null
                    }
                }
            }
            8 -> {
                val focusState = p1 as Boolean
                when {
                    focusState -> {
                        state.value = "FAVORITE"
                    }
                    (state.value as String?) == "FAVORITE" -> {
                        state.value = null
                    }
                }
            }
            9 -> {
                val focusState = p1 as Boolean
                when {
                    focusState -> {
                        state.value = "TRAILER"
                    }
                    (state.value as String?) == "TRAILER" -> {
                        state.value = null
                    }
                }
            }
            10 -> {
                val focusState = p1 as Boolean
                when {
                    focusState -> {
                        state.value = "SIMILAR_TITLES"
                    }
                    (state.value as String?) == "SIMILAR_TITLES" -> {
                        state.value = null
                    }
                }
            }
            11 -> {
                val focusState = p1 as Boolean
                when {
                    focusState -> {
                        state.value = "POSTER"
                    }
                    (state.value as String?) == "POSTER" -> {
                        state.value = null
                    }
                }
            }
            12 -> {
                val focusState = p1 as Boolean
                when {
                    focusState -> {
                        state.value = "METADATA"
                    }
                    (state.value as String?) == "METADATA" -> {
                        state.value = null
                    }
                }
            }
            13 -> {
                state.value = (p1 as FocusState).hasFocus
            }
            14 -> {
                state.value = (p1 as FocusState).hasFocus
            }
            15 -> {
                state.value = (p1 as FocusState).hasFocus
            }
            16 -> {
                state.value = (p1 as FocusState).hasFocus
            }
            17 -> {
                state.value = (p1 as FocusState).hasFocus
            }
            18 -> {
                state.value = (p1 as FocusState).hasFocus
            }
            19 -> {
                state.value = (p1 as FocusState).hasFocus
            }
            20 -> {
                state.value = (p1 as FocusState).hasFocus
            }
            21 -> {
                state.value = (p1 as FocusState).hasFocus
            }
            22 -> {
                state.value = (p1 as FocusState).hasFocus
            }
            23 -> {
                state.value = (p1 as FocusState).hasFocus
            }
            24 -> {
                state.value = p1 as String
            }
            25 -> {
                state.value = (p1 as FocusState).hasFocus
            }
            26 -> {
                // Speech recognition result: use the first recognized phrase as the query.
                (p1 as ActivityResult).also { result ->
                    if (result.resultCode == Activity.RESULT_OK) {
                        // The chain yields null if there is no data intent, no `EXTRA_RESULTS`
                        // list, or an empty list; `trim` turns " news " into "news".
                        val spokenQuery = result.data
                            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                            ?.firstOrNull()
                            ?.trim()
                        // A null, empty or whitespace-only phrase is dropped, and so is any result
                        // code other than `RESULT_OK`, leaving the previous query in place.
                        if (!spokenQuery.isNullOrEmpty()) {
                            state.value = spokenQuery
                        }
                    }
                }
            }
            27 -> {
                state.value = (p1 as FocusState).hasFocus
            }
            28 -> {
                state.value = (p1 as FocusState).hasFocus
            }
            else -> {
                (p1 as FocusProperties).canFocus = state.value as Boolean
            }
        }
        // Every branch except id 5 ends here.
        return kotlin.Unit
    }
}
