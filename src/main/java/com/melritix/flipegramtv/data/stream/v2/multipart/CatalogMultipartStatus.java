/*
 * Four states for a catalog entry: single file, or a multipart set that is pending, complete or
 * invalid.
 */
package com.melritix.flipegramtv.data.stream.v2.multipart;

public enum CatalogMultipartStatus {
    SINGLE_FILE,
    MULTIPART_PENDING,
    MULTIPART_COMPLETE,
    MULTIPART_INVALID
}
