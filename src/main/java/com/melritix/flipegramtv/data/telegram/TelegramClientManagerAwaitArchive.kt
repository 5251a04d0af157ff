/*
 * Suspends until the given archive deferred completes, then returns its value.
 */
package com.melritix.flipegramtv.data.telegram

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitArchiveDeferred(archiveDeferred: CompletableDeferred<Any?>): Any? = archiveDeferred.await()
