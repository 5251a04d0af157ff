package com.melritix.flipegramtv.data.stream.v3

import android.net.Uri
import androidx.media3.common.FileTypes
import java.util.Locale

private const val TYPE_PARAM = "type"

/**
 * The file id is stored as the URI authority. The type parameter is added only when streamType is
 * non-null.
 */
fun tdFileUri(fileId: Int, streamType: String? = null): Uri =
    Uri.Builder().scheme("tdfile").authority(fileId.toString()).apply {
        if (streamType != null) appendQueryParameter(TYPE_PARAM, streamType)
    }.build()

fun streamType(mimeType: String, fileName: String): String? {
    // The MIME type is used only when Media3 recognises it. Otherwise the file extension decides.
    if (mimeType.isNotBlank() && FileTypes.inferFileTypeFromMimeType(mimeType) != FileTypes.UNKNOWN) {
        return mimeType
    }
    // A name without a dot gives "" here and so returns null.
    return when (fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "ts", "mts", "m2ts" -> "video/mp2t"
        "webm" -> "video/webm"
        "flv" -> "video/x-flv"
        "mkv", "mka", "mk3d" -> "video/x-matroska"
        "avi" -> "video/x-msvideo"
        "mp4", "m4v", "3gp", "mov" -> "video/mp4"
        else -> null
    }
}
