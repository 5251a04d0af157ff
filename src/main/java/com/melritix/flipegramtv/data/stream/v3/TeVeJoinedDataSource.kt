package com.melritix.flipegramtv.data.stream.v3

import android.net.Uri
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartManifest
import java.util.Objects

fun buildTeVeJoinedUri(
    pieces: List<VirtualPiece>,
    manifestId: String? = null,
    streamType: String? = null
): Uri {
    val builder = Uri.Builder().scheme("tdjoin").authority("pieces")
    if (!manifestId.isNullOrBlank()) {
        builder.appendQueryParameter("manifest_id", manifestId)
    }
    // Each piece appends p, s, skip and trim in that order, so repeated keys keep piece order.
    pieces.forEach { piece ->
        builder.appendQueryParameter("p", piece.uri.toString())
        builder.appendQueryParameter("s", piece.rawSize.toString())
        builder.appendQueryParameter("skip", piece.startSkipBytes.toString())
        builder.appendQueryParameter("trim", piece.endTrimBytes.toString())
    }
    if (!streamType.isNullOrBlank()) builder.appendQueryParameter("type", streamType)
    return builder.build()
}

fun buildTeVeJoinedUri(manifest: MultipartManifest, streamType: String? = null): Uri {
    val pieces = manifest.parts.map { part ->
        VirtualPiece(
            uri = Objects.requireNonNull(Uri.parse("tdfile://${part.fileId}")),
            rawSize = part.partSizeBytes + part.startSkipBytes + part.endTrimBytes,
            startSkipBytes = part.startSkipBytes,
            endTrimBytes = part.endTrimBytes
        )
    }
    return buildTeVeJoinedUri(
        pieces = pieces,
        manifestId = manifest.manifestId,
        streamType = streamType
    )
}
