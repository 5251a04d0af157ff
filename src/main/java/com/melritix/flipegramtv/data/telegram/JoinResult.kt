/*
 * Join outcome is Success, AlreadyMember, or Error with a reason and optional message.
 */
package com.melritix.flipegramtv.data.telegram

sealed class JoinResult {
    object Success : JoinResult()
    object AlreadyMember : JoinResult()
    data class Error(val reason: JoinErrorReason, val message: String? = null) : JoinResult()
}
