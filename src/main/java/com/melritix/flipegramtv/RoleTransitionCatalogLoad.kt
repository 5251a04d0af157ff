/*
 * Starts a catalog load for the given ids, optionally setting hasTriggeredCatalogLoad first, so
 * the new flag value is already in place when executeLoadCatalog runs.
 */
package com.melritix.flipegramtv

import kotlinx.coroutines.CoroutineScope

internal class RoleTransitionCatalogLoad(
    private val model: MainViewModel,
    private val targetIds: Set<Long>,
    // Value written to hasTriggeredCatalogLoad before loading; null leaves it unchanged
    private val triggeredCatalogLoad: Boolean? = null
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(
        scope: CoroutineScope
    ): Unit {
        if (triggeredCatalogLoad != null) model.hasTriggeredCatalogLoad = triggeredCatalogLoad
        model.executeLoadCatalog(targetIds)
    }
}
