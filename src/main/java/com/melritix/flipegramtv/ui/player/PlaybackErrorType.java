/*
 * Five playback failure categories, as plain constants with no fields or methods.
 */
package com.melritix.flipegramtv.ui.player;

public enum PlaybackErrorType {
    BROKEN_LINK,
    STORAGE_FULL,
    FORMAT_INCOMPATIBLE,
    NETWORK_ERROR,
    UNKNOWN
}
