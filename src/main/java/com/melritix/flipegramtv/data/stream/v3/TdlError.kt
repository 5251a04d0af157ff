/*
 * Pairs a TDLib error code with its message, shown as "[code] message".
 */
package com.melritix.flipegramtv.data.stream.v3

data class TdlError(val code: Int, override val message: String) : Exception("[$code] $message")
