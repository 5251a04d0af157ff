/*
 * Holds a search callback and a starting title so that the first search can run from a suspending
 * context.
 */
package com.melritix.flipegramtv.ui.components

class InitialSearchBlock(
    executeSearch: (String) -> Unit,
    initialCleanTitle: String
) {
    private val executeSearch = executeSearch
    private val initialCleanTitle = initialCleanTitle
    suspend fun search() {
        executeSearch(initialCleanTitle)
    }
}
