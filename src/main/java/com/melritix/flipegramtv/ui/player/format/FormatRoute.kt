package com.melritix.flipegramtv.ui.player.format

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes

/**
 * Maps Dolby Vision [Format]s onto their base-layer codec when the device can't
 * decode them as Dolby Vision.
 */
object FormatRoute {

    /**
     * Reroute a Dolby Vision sample onto its base layer: plain HEVC for profiles 4/7/8
     * or AVC for profile 9. Fail-open: non-DV formats, unknown profiles, or formats
     * that [isSupported] accepts are returned untouched.
     */
    fun forDevice(
        format: Format,
        isSupported: (Format) -> Boolean,
        onUnsupported: (Format) -> Unit,
    ): Format {
        if (format.sampleMimeType != MimeTypes.VIDEO_DOLBY_VISION) return format
        // Map the DV profile onto the codec of its base layer.
        val fallbackMime = when (format.codecs.dolbyVisionProfile()) {
            4, 7, 8 -> MimeTypes.VIDEO_H265 // HEVC base
            9 -> MimeTypes.VIDEO_H264       // AVC base
            else -> return format
        }
        // Runs only after a known profile is found, so unknown profiles never reach isSupported or
        // onUnsupported.
        if (isSupported(format)) return format
        // Report the unsupported Dolby Vision format before falling back.
        onUnsupported(format)
        // The HEVC codec string is synthesized from the height: level 123 up to 1088
        // lines, level 153 above.
        fun hevc(height: Int) = if (height in 1..1088) "hvc1.2.4.L123.B0" else "hvc1.2.4.L153.B0"
        // The codec string is always replaced, since the old one starts with a Dolby Vision tag.
        // AVC gets null. An unknown height (Format.NO_VALUE, -1) falls outside 1..1088 and gets
        // level 153.
        return format.buildUpon()
            .setSampleMimeType(fallbackMime)
            .setCodecs(if (fallbackMime == MimeTypes.VIDEO_H265) hevc(format.height) else null)
            .build()
    }

    /** "dvhe.08.07" -> 8. Null for non-DV / unparseable codecs. */
    private fun String?.dolbyVisionProfile(): Int? {
        // Case and outer spaces are ignored; null codecs give null.
        val tokens = this?.trim()?.lowercase()?.split('.') ?: return null
        if (tokens.size < 2 || tokens[0] !in DOLBY_VISION_TAGS) return null
        // "08" parses to 8; a non-numeric profile gives null.
        return tokens[1].toIntOrNull()
    }

    /** Codec-string prefixes of Dolby Vision samples. */
    val DOLBY_VISION_TAGS = setOf("dvhe", "dvh1", "dvav", "dva1", "dav1")
}
