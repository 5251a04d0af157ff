/*
 * Search callback that trims the query and skips blank input. For any other query it sets the
 * loading flag and runs ChangePosterExecuteSearch on the IO dispatcher with the search settings,
 * the results state and the page counter.
 */
package com.melritix.flipegramtv.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SearchQueryHandler(
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val useMetadataSearch: Boolean,
    private val isTvSeries: Boolean,
    private val initialCleanTitle: String,
    private val searchResults: MutableState<Any?>,
    private val page: MutableIntState
) : (String) -> Unit {

    override fun invoke(query: String) {
        val q = query.trim()
        if (q.isNotEmpty()) {
            // Loading is set on the calling thread before the launch, so it shows at once. A blank
            // query such as "   " leaves it unchanged.
            isLoading.value = true
            scope.launch(Dispatchers.IO) {
                ChangePosterExecuteSearch(q, useMetadataSearch, isTvSeries, initialCleanTitle, searchResults, isLoading, page)
            }
        }
    }
}
