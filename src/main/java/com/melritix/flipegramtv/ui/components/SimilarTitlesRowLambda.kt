/*
 * Stores every argument of a SimilarTitlesRow call so the row can be drawn later from a held
 * object. Invoking it forwards them unchanged.
 */
package com.melritix.flipegramtv.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

// Re-invokes SimilarTitlesRow with the captured arguments
class SimilarTitlesRowLambda(
    private val title: String,
    private val items: List<Any>,
    private val upFocusRequester: FocusRequester?,
    private val firstRowFocusRequester: FocusRequester?,
    private val onNavigateUp: (() -> Unit)?,
    private val onItemClick: (Any) -> Unit,
    private val onItemFocus: ((Any) -> Unit)?,
    private val modifier: Modifier
) {
    /**
     * Must be called from a composable context, since it emits the row into the current
     * composition.
     */
    @Composable
    operator fun invoke() {
        SimilarTitlesRow(
            title = title,
            items = items,
            upFocusRequester = upFocusRequester,
            firstRowFocusRequester = firstRowFocusRequester,
            onNavigateUp = onNavigateUp,
            onItemClick = onItemClick,
            onItemFocus = onItemFocus,
            modifier = modifier
        )
    }
}
