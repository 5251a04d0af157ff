/*
 * Ends grid loading only when requestId and section still match the current ones.
 */
package com.melritix.flipegramtv

internal suspend fun MainViewModel.completeSectionLoad(requestId: Long, section: String) {
    if (gridLoadRequestId.get() == requestId && activeSectionType == section) {
        _isLoadingGrid.value = false
    }
}
