/*
 * Suspends until the channel-open deferred is completed; returns Unit.
 */
package com.melritix.flipegramtv.data.telegram

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitChannelOpen(openDeferred: CompletableDeferred<Unit>) = openDeferred.await()
