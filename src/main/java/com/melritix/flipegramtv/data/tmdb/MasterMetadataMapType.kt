/*
 * Gives Gson the full Map<String, MasterMetadata> type, which erasure would otherwise drop.
 */
package com.melritix.flipegramtv.data.tmdb

import com.google.gson.reflect.TypeToken

/**
 * Subclassing keeps the type argument readable at runtime.
 */
class MasterMetadataMapType :
    TypeToken<Map<String, MasterMetadata>>()
