@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.melritix.flipegramtv

import android.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Quita de la memoria (categorías y resultados de búsqueda global) los items de un chat
 * cuyos ids están en [ids]: por messageId en la variante 0 y por topicId en la 1.
 */
class PurgeChatMessagesJob(
    private val ids: List<*>,
    private val model: MainViewModel,
    /** Chat al que pertenecen los ids a purgar. */
    private val chatId: Long,
    completion: Continuation<Any?>,
    /** 0 = purga por messageId, 1 = purga por topicId. */
    private val variant: Int
) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<Unit>, Any?> {

    /**
     * Each start gets a new instance with the same ids, chat and variant; the value argument is
     * not used.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return when (variant) {
            0 -> PurgeChatMessagesJob(
                ids, model, chatId, completion as Continuation<Any?>, 0
            )
            else -> PurgeChatMessagesJob(
                ids, model, chatId, completion as Continuation<Any?>, 1
            )
        } as Continuation<Unit>
    }

    /**
     * Always goes through create, so the receiver instance itself is never run.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        return (create(p1, p2) as PurgeChatMessagesJob).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val unit = Unit
        // Set para un contains() barato por item.
        val idSet = ids.toSet()
        when (variant) {
            0 -> {
                // 1) Purga en _categories por (chatId, messageId).
                model._categories.value = model._categories.value.map { category ->
                    category.copy(items = category.items.filter {
                        // An id only counts within chatId: messageId 7 in chat 1 stays when
                        // purging messageId 7 for chat 2.
                        !(it.chatId == chatId && it.messageId in idSet)
                    })
                }

                // 2) Purga en los resultados de búsqueda global.
                model._globalSearchResults.value = model._globalSearchResults.value.filter {
                    !(it.chatId == chatId && it.messageId in idSet)
                }

                Log.i(
                    "MainViewModel",
                    "onMessagesDeletedListener: purgados en memoria ${ids.size} mensajes para chat $chatId"
                )
            }
            else -> {
                // Purga en memoria por (chatId, topicId).
                model._categories.value = model._categories.value.map {
                    // Same rule as variant 0 but matched on topicId, so ids must be topic ids
                    // here; this branch logs nothing.
                    it.copy(items = it.items.filter { item -> !(item.chatId == chatId && item.topicId in idSet) })
                }
                model._globalSearchResults.value = model._globalSearchResults.value.filter {
                    !(it.chatId == chatId && it.topicId in idSet)
                }
            }
        }
        // Returns Unit without suspending, so both lists are replaced in one call and collectors
        // see one new value per list.
        return unit
    }
}
