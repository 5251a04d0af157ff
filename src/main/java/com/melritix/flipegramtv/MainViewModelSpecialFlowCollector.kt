/*
 * Maps a stream of category lists to whether any category holds at least one item; an empty list
 * emits false.
 */
package com.melritix.flipegramtv

import com.melritix.flipegramtv.data.model.MediaCategory

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun MainViewModel.hasAnyCategoryItems(
    categories: Flow<List<MediaCategory>>
): Flow<Boolean> {
    return categories.map { list ->
        list.any { it.items.isNotEmpty() }
    }
}
