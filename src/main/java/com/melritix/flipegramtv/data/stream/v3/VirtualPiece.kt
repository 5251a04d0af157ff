/*
 * Describes a stream piece by URI and raw size, deriving its playable payload size and, for tdfile
 * URIs, its TDLib file id.
 */
package com.melritix.flipegramtv.data.stream.v3

import android.net.Uri

data class VirtualPiece(
    val uri: Uri,
    val rawSize: Long,
    val startSkipBytes: Long = 0L,
    val endTrimBytes: Long = 0L
) {
    val payloadSize: Long = (rawSize - startSkipBytes - endTrimBytes).coerceAtLeast(0L)

    val fileId: Int?
        get() {
            if (uri.scheme != "tdfile") return null
            return uri.authority?.toIntOrNull() ?: uri.lastPathSegment?.toIntOrNull()
        }
}
