/*
 * Publishes download progress as the loading message, in whole megabytes.
 */
package com.melritix.flipegramtv

internal fun MainViewModel.reportDownloadProgress(bytes: Long, totalMb: Long) {
    // Integer division truncates, so 3,000,000 bytes shows as 2 MB.
    val currentMb = bytes / 1048576L
    _loadingMessage.value = "Descargando b\u00fafer ($currentMb MB / $totalMb MB)..."
}
