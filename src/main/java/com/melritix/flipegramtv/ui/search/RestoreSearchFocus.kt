package com.melritix.flipegramtv.ui.search

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import com.melritix.flipegramtv.data.model.MediaItem

/**
 * Restaura el focus al card específico que se tenía seleccionado antes de abrir
 * el detalle del video. Solo hace scroll si el card no está visible.
 */
internal suspend fun restoreSearchFocus(
    detailClosedEvent: Int,
    lastFocusedRowKey: String?,
    lastFocusedMovieId: String?,
    searchResults: List<MediaItem>,
    lastFocusedIndex: Int?,
    searchGridState: LazyGridState,
    searchContainerFocusRequester: FocusRequester,
    pendingFocusItemId: MutableState<String?>
) {
    // Values of zero or below do nothing.
    if (detailClosedEvent <= 0) return

    // Determinar qué item tenía focus al abrir el detalle
    val isSearchRow = (lastFocusedRowKey == null || lastFocusedRowKey == "SEARCH")
    val indexFromId: Int = if (lastFocusedMovieId != null) {
        searchResults.indexOfFirst { it.id == lastFocusedMovieId }
    } else -1
    // The id match wins because it survives reordering. The saved index is used only for the
    // search row and is clamped: index 12 with 8 results becomes 7. Any other row falls back to
    // the first item.
    val targetIndex: Int = when {
        indexFromId >= 0 -> indexFromId
        isSearchRow && lastFocusedIndex != null && searchResults.isNotEmpty() ->
            lastFocusedIndex.coerceIn(0, searchResults.size - 1)
        searchResults.isEmpty() -> -1
        else -> 0
    }

    if (targetIndex >= 0) {
        val targetItem = searchResults[targetIndex]
        // Verificar visibilidad; si no hay items visibles se asume una ventana de 10
        val firstVisible = searchGridState.firstVisibleItemIndex
        // With no visible items and firstVisible 20, the assumed window is 20..30.
        val lastVisible = searchGridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
                          ?: (firstVisible + 10)
        val isVisible = targetIndex in firstVisible..lastVisible

        if (!isVisible) {
            // Traer el card al viewport
            try { searchGridState.scrollToItem(targetIndex) } catch (_: Exception) {}
        }

        // Guardar target ID para que el selector de item aplique `focusRequester`
        pendingFocusItemId.value = targetItem.id
    } else {
        // Lista vacía: esperar un frame y pedir focus al contenedor del grid
        withFrameNanos { }

        // An exception here is ignored and focus is left as it was.
        try { searchContainerFocusRequester.requestFocus() } catch (_: Exception) {}
    }
}
