/*
 * Maps remote-key presses to entering or leaving text editing on an input field, with the
 * behaviour fixed at construction by the key field. The Enter-style variants set isSearchEditing,
 * focus the input and show the soft keyboard. The Back-style variants clear isSearchEditing, hide
 * the keyboard and focus the input again, but only while editing is on. Every variant reacts to
 * KeyDown only, and the returned Boolean reports whether the event was consumed.
 */
package com.melritix.flipegramtv.ui.search

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Handler de teclas compartido; [key] selecciona la variante:
 *   0, 1 y resto → Enter/Center activa edición + foca input + abre teclado virtual
 *   2 → Back/Escape cierra la edición de búsqueda si estaba activa
 *   3 → Back/Escape cierra la edición en ChangePosterDialog si estaba activa
 *   4 → Back/Escape cierra la edición en CorrectMetadataDialog si estaba activa
 */
class SearchScreenKeyHandler(
    private val keyboardController: SoftwareKeyboardController?,
    private val searchInputFocusRequester: FocusRequester,
    private val isSearchEditing: MutableState<Boolean>,
    private val key: Int
) : (KeyEvent) -> Boolean {

    /**
     * The secondary constructor takes the focus requester first and forwards the arguments in the
     * primary order. Because the first two parameters have different types, either order resolves
     * unambiguously.
     */
    constructor(
        searchInputFocusRequester: FocusRequester,
        keyboardController: SoftwareKeyboardController?,
        isSearchEditing: MutableState<Boolean>,
        key: Int
    ) : this(keyboardController, searchInputFocusRequester, isSearchEditing, key)

    /**
     * The variant is chosen per instance, not per event. A handler built with 2 never reacts to
     * Enter, and one built with 0 never reacts to Back.
     */
    operator override fun invoke(event: KeyEvent): Boolean {
        return when (key) {
            // ── Enter/Center: activar edición ──
            0 -> {
                when {
                    // Only KeyDown of Center, Enter or NumPadEnter matches. The KeyUp that follows
                    // returns false and is left for other handlers.
                    event.type == KeyEventType.KeyDown &&
                            (event.key == Key.DirectionCenter ||
                                    event.key == Key.Enter ||
                                    event.key == Key.NumPadEnter) -> {
                        // The flag is set even if the focus request below throws, because that
                        // failure is caught and ignored.
                        isSearchEditing.value = true
                        try {
                            searchInputFocusRequester.requestFocus()
                        } catch (_: Exception) {}
                        // With a null controller the keyboard step is skipped, but the press is
                        // still consumed.
                        keyboardController?.show()
                        true
                    }
                    else -> false
                }
            }
            // ── Enter/Center: activar edición ──
            1 -> {
                // Variant 1 matches the same keys and makes the same state changes as variant 0.
                when {
                    event.type == KeyEventType.KeyDown &&
                            (event.key == Key.DirectionCenter ||
                                    event.key == Key.Enter ||
                                    event.key == Key.NumPadEnter) -> {
                        isSearchEditing.value = true
                        try {
                            searchInputFocusRequester.requestFocus()
                        } catch (_: Exception) {}
                        keyboardController?.show()
                        true
                    }
                    else -> false
                }
            }
            // ── Back/Escape → cerrar edición de búsqueda ──
            2 -> {
                when {
                    // Back or Escape while not editing returns false, so the key is not consumed
                    // and stays available to other handlers.
                    event.type == KeyEventType.KeyDown &&
                            (event.key == Key.Back ||
                                    event.key == Key.Escape) -> {
                        if (isSearchEditing.value) {
                            isSearchEditing.value = false
                            keyboardController?.hide()
                            try {
                                // Focus goes back to the input itself, so the field keeps focus
                                // while editing is off and the keyboard is hidden.
                                searchInputFocusRequester.requestFocus()
                            } catch (_: Exception) {}
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            }
            // ── Back/Escape → cerrar edición en ChangePosterDialog ──
            3 -> {
                // Behaves like variant 2, except that a failed focus request is logged under the
                // ChangePosterDialog tag instead of being ignored.
                when {
                    event.type == KeyEventType.KeyDown &&
                            (event.key == Key.Back ||
                                    event.key == Key.Escape) -> {
                        if (isSearchEditing.value) {
                            isSearchEditing.value = false
                            keyboardController?.hide()
                            try {
                                searchInputFocusRequester.requestFocus()
                            } catch (e: Exception) {
                                // Only the exception message is logged, without the stack trace.
                                android.util.Log.w("ChangePosterDialog", "Error al restaurar foco en Back: ${e.message}")
                            }
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            }
            // ── Back/Escape → cerrar edición en CorrectMetadataDialog ──
            4 -> {
                // Behaves like variant 3, but logs under the CorrectMetadataDialog tag.
                when {
                    event.type == KeyEventType.KeyDown &&
                            (event.key == Key.Back ||
                                    event.key == Key.Escape) -> {
                        if (isSearchEditing.value) {
                            isSearchEditing.value = false
                            keyboardController?.hide()
                            try {
                                searchInputFocusRequester.requestFocus()
                            } catch (e: Exception) {
                                android.util.Log.w("CorrectMetadataDialog", "Error al restaurar foco en Back: ${e.message}")
                            }
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            }
            // Resto: Enter/Center activa edición
            else -> {
                // Any key value outside 0 to 4, including negative values, ends up here and
                // behaves like variant 0.
                when {
                    event.type == KeyEventType.KeyDown &&
                            (event.key == Key.DirectionCenter ||
                                    event.key == Key.Enter ||
                                    event.key == Key.NumPadEnter) -> {
                        isSearchEditing.value = true
                        try {
                            searchInputFocusRequester.requestFocus()
                        } catch (_: Exception) {}
                        keyboardController?.show()
                        true
                    }
                    else -> false
                }
            }
        }
    }
}
