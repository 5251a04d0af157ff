/*
 * Names the multipart layouts: seven-zip, RAR, split video and pure split.
 */
package com.melritix.flipegramtv.data.stream.v2.multipart;

public enum MultipartFormat {
    SEVEN_ZIP,
    RAR,
    VIDEO_SPLIT,
    PURE_SPLIT
}
