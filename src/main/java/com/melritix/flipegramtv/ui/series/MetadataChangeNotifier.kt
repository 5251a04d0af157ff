package com.melritix.flipegramtv.ui.series

import com.melritix.flipegramtv.data.tmdb.TmdbProductionDetails

/** Passes [prodDetails] to [onMetadataChanged], if one is set. */
internal suspend fun notifyMetadataChanged(
    onMetadataChanged: ((TmdbProductionDetails) -> Unit)?,
    prodDetails: TmdbProductionDetails,
): Unit? =
    onMetadataChanged?.invoke(prodDetails)
