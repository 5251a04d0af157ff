/*
 * Private wrapper that passes a file id, size and start offset to StreamWarmup.run.
 */
package com.melritix.flipegramtv.data.stream.v3

private suspend fun warmRun(fileId: Int, sizeBytes: Long, startOffset: Long) {
    StreamWarmup.run(fileId, sizeBytes, startOffset)
}
