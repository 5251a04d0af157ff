/*
 * Runs one of three lookups against the Room channel media cache as a hand-written suspend state
 * machine. The label field marks the resume point, and each resume comes back through
 * invokeSuspend with the awaited value. Variant 0 searches the selected channels by keyword, maps
 * the rows to MediaItems, enriches them from the local TMDB cache and merges series entries.
 * Variants 1 and 2 fetch a single row by id, with the query used as that id.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.melritix.flipegramtv

import android.util.Log
import com.melritix.flipegramtv.data.db.ChannelMediaCacheEntity
import com.melritix.flipegramtv.data.db.toMediaItem
import com.melritix.flipegramtv.data.model.MediaItem
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.throwOnFailure
import kotlinx.coroutines.CoroutineScope

/**
 * Consultas a la caché de medios de canales (Room):
 * 0 = búsqueda por palabras clave en los canales seleccionados,
 * 1 = MediaItem con ese id (null si no existe o si falla la consulta),
 * 2 = abre el detalle del MediaItem con ese id, si existe.
 */
class SearchResultsLoader(
    private val model: MainViewModel,
    private val query: String,
    completion: Continuation<Any?>?,
    private val variant: Int
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {

    /** Estado de la máquina de estados: punto desde el que se reanuda. */
    private var label = 0

    /**
     * The value argument is ignored; the copy keeps model, query and variant but starts with label
     * 0, so every invoke runs from the beginning.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return when (variant) {
            0 -> SearchResultsLoader(model, query, completion as Continuation<Any?>, 0)
            1 -> SearchResultsLoader(model, query, completion as Continuation<Any?>, 1)
            else -> SearchResultsLoader(model, query, completion as Continuation<Any?>, 2)
        } as Continuation<Unit>
    }

    /**
     * Unit is not a failure result, so the first throwOnFailure check passes on a fresh start.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? {
        return (create(p1, p2) as SearchResultsLoader).invokeSuspend(Unit)
    }

    /** Ejecuta [block] reanudando esta lambda al terminar; devuelve COROUTINE_SUSPENDED si quedó suspendido. */
    private fun callSuspending(block: suspend () -> Any?): Any? =
        block.startCoroutineUninterceptedOrReturn(this)

    /**
     * Label is advanced before each suspending call, so a resumption skips work already done and
     * receives that call's return value in result.
     */
    override fun invokeSuspend(result: Any?): Any? {
        var current = result
        when (variant) {
            0 -> {
                when (label) {
                    0 -> {
                        result.throwOnFailure()
                        // The selection is copied to a list at the start, so later selection
                        // changes do not affect a search already in progress.
                        val channelIds = model._selectedChannelIds.value.toList()
                        label = 1
                        current = callSuspending {
                            model.channelMediaCacheDao.searchByKeywords(channelIds, query, 150)
                        }
                        // After a suspension, the coroutine re-enters with label 1. The row list
                        // arrives in result, and the code below maps it through current.
                        if (current === COROUTINE_SUSPENDED) return current
                    }
                    // Current already holds result, so execution falls through to the mapping
                    // step.
                    1 -> result.throwOnFailure()
                    2 -> {
                        result.throwOnFailure()
                        // Resuming at label 2 means enrichment has finished, so only series
                        // consolidation remains.
                        return MainViewModel.consolidateSeriesItems(result as List<MediaItem>)
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val items = (current as List<ChannelMediaCacheEntity>).map { it.toMediaItem() }
                label = 2
                // This is the second suspension point. Enrichment must finish before
                // consolidation, because consolidation takes the enriched list.
                current = callSuspending { model.enrichListFromLocalTmdbCache(items) }
                if (current === COROUTINE_SUSPENDED) return current
                return MainViewModel.consolidateSeriesItems(current as List<MediaItem>)
            }
            1 -> {
                // The label is checked outside the try, so an invalid resume throws to the caller
                // instead of becoming a null result.
                if (label == 0) {
                    result.throwOnFailure()
                } else if (label != 1) {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // The try also wraps the resumed-result check, so a failed DAO call either throws
                // synchronously or arrives as a failure. In both cases the error is logged and
                // null is returned.
                return try {
                    val entity = if (label == 0) {
                        label = 1
                        val found = callSuspending { model.channelMediaCacheDao.getById(query) }
                        if (found === COROUTINE_SUSPENDED) return found
                        found
                    } else {
                        result.throwOnFailure()
                        result
                    }
                    (entity as ChannelMediaCacheEntity?)?.toMediaItem()
                } catch (e: Exception) {
                    Log.w("MainViewModel", "Error buscando MediaItem en Room para id=$query: ${e.message}")
                    null
                }
            }
            else -> {
                when (label) {
                    0 -> {
                        result.throwOnFailure()
                        label = 1
                        current = callSuspending { model.channelMediaCacheDao.getById(query) }
                        if (current === COROUTINE_SUSPENDED) return current
                    }
                    1 -> result.throwOnFailure()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // A missing row yields null, so no detail screen is opened.
                val enrichedItem = (current as ChannelMediaCacheEntity?)
                    ?.toMediaItem()

                enrichedItem?.let { item ->
                    model.openMovieDetail(item)
                }
                // Unit is returned whether or not an item was found and opened.
                return Unit
            }
        }
    }
}
