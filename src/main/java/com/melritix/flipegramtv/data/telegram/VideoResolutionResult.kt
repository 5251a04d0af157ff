/*
 * Outcome of resolving a video: file id and size on success, or one of three failures, two with
 * error text.
 */
package com.melritix.flipegramtv.data.telegram

sealed interface VideoResolutionResult {
    data class Success(val fileId: Int, val fileSize: Long) : VideoResolutionResult
    data class MessageNotFound(val errorText: String) : VideoResolutionResult
    data class NetworkError(val errorText: String) : VideoResolutionResult
    object NoVideoContent : VideoResolutionResult
}
