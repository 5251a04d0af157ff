/*
 * Reports an inspection either as valid raw parts with a total byte count, or as an invalid
 * reason.
 */
package com.melritix.flipegramtv.data.stream.v2.multipart.detector

import com.melritix.flipegramtv.data.stream.v2.multipart.RawPartInput

sealed class RarFiveResult {
    /**
     * innerFileName may be null, so callers must handle a missing name.
     */
    data class Valid(
            val rawParts: List<RawPartInput>,
            val totalCalculatedBytes: Long,
            val innerFileName: String?
    ) : RarFiveResult()
    data class Invalid(val reason: String) : RarFiveResult()
}
