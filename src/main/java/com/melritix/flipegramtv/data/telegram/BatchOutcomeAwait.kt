/*
 * Suspends until the deferred batch outcome is completed, then returns it.
 */
package com.melritix.flipegramtv.data.telegram

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitBatchOutcome(deferred: CompletableDeferred<HistoryBatchOutcome>) = deferred.await()
