/*
 * Holds one part's number, file and message ids, name and size.
 */
package com.melritix.flipegramtv.data.stream.v2.multipart

data class MultipartPartDescriptor(
    val partNumber: Int,
    val fileId: Int,
    val messageId: Long,
    val fileName: String,
    val fileSize: Long
)
