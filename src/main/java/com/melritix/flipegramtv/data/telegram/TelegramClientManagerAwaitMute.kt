/*
 * Suspends until the given mute deferred completes, then returns its value.
 */
package com.melritix.flipegramtv.data.telegram

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitMuteDeferred(muteDeferred: CompletableDeferred<Any?>): Any? = muteDeferred.await()
