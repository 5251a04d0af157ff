package com.melritix.flipegramtv.ui.search

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.melritix.flipegramtv.data.model.MediaItem

/**
 * Handler para salir del campo de búsqueda: BACK/ESCAPE cierra el teclado y
 * DPAD_DOWN mueve el foco a los resultados o al catálogo.
 */
class SearchResultsKeyHandler(
    private val keyboardController: SoftwareKeyboardController?,
    private val searchContainerFocusRequester: FocusRequester,
    private val searchResults: List<MediaItem>,
    private val firstCardFocusRequester: FocusRequester,
    private val isCatalogLoading: Boolean,
    private val allItems: List<MediaItem>,
    private val isSearchEditing: MutableState<Boolean>,
    private val pendingFocusFirstResult: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    operator override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown) {
            // Verificar BACK/ESCAPE → cerrar teclado y devolver foco al contenedor de búsqueda
            val isBackOrEscape = (event.key == Key.Back ||
                    event.key == Key.Escape)
            
            // Back is consumed only while editing, so outside editing it still reaches screen
            // navigation.
            if (isBackOrEscape && isSearchEditing.value) {
                isSearchEditing.value = false
                keyboardController?.hide()
                try { searchContainerFocusRequester.requestFocus() } catch (_: Exception) {}
                return true
            }

            // Verificar DPAD_DOWN → mover foco a resultados de búsqueda o catálogo
            val isDpadDown = event.key == Key.DirectionDown

            // Outside editing, Down is not consumed and normal focus traversal moves it.
            if (isDpadDown && isSearchEditing.value) {
                isSearchEditing.value = false
                keyboardController?.hide()
                // Targets are tried in order: first result card, then the search container if the
                // catalog has items, otherwise focus is deferred.
                if (searchResults.isNotEmpty()) {
                    // Hay resultados → enfocar la primera tarjeta
                    val focused = try {
                        firstCardFocusRequester.requestFocus()
                    } catch (_: Exception) {
                        false
                    }
                    // A false result and a thrown exception are both treated as the card not being
                    // composed yet.
                    if (!focused) {
                        // La primera tarjeta aún no está en composición → aplazar foco hasta que componga
                        pendingFocusFirstResult.value = true
                    }
                } else if (!isCatalogLoading && allItems.isNotEmpty()) {
                    // Catálogo con datos → enfocar el contenedor de búsqueda
                    try { searchContainerFocusRequester.requestFocus() } catch (_: Exception) {}
                } else {
                    // Catálogo cargando o vacío → diferir foco
                    pendingFocusFirstResult.value = true
                }
                // Down is consumed in every editing branch, even when focus is only deferred.
                return true
            }
        }
        return false
    }
}
