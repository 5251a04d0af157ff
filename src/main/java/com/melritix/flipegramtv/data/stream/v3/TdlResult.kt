/*
 * Holds either a successful value or a TdlError from a TDLib call.
 */
package com.melritix.flipegramtv.data.stream.v3

sealed class TdlResult<out T> {
    data class Success<T>(val value: T) : TdlResult<T>()
    data class Failure(val error: TdlError) : TdlResult<Nothing>()
}
