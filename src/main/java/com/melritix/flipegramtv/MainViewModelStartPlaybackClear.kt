/*
 * Asks the client manager to clear the media cache for the file id held in the given reference.
 */
package com.melritix.flipegramtv

import kotlin.jvm.internal.Ref

internal suspend fun MainViewModel.clearActualMediaCache(actualFileId: Ref.IntRef) {
    clientManager.clearMediaCache(actualFileId.element)
}
