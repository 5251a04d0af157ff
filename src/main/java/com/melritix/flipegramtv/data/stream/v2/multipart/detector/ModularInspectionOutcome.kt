/*
 * Holds an inspection's outcome: a MultipartManifest when it succeeds, or a failure reason string
 * otherwise.
 */
package com.melritix.flipegramtv.data.stream.v2.multipart.detector

import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartManifest

sealed class ModularInspectionOutcome {
    data class Success(val manifest: MultipartManifest) : ModularInspectionOutcome()
    data class Failure(val reason: String) : ModularInspectionOutcome()
}
