/*
 * Result of a detection step: Valid carries part inputs, a computed byte total, a next-header
 * offset and an optional inner name, while Invalid carries only a reason.
 */
package com.melritix.flipegramtv.data.stream.v2.multipart.detector

import com.melritix.flipegramtv.data.stream.v2.multipart.RawPartInput

sealed class SevenZipResult {
    data class Valid(
        val rawParts: List<RawPartInput>,
        val totalCalculatedBytes: Long,
        val nextHeaderOffset: Long,
        val innerFileName: String?
    ) : SevenZipResult()
    data class Invalid(val reason: String) : SevenZipResult()
}
