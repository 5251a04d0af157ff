/*
 * Bundles five no-argument suspend blocks in one class and picks the body by classId. Block 0
 * works out a playable stream URL for an episode. Blocks 1 to 4 act on a text field selection
 * manager: they clear its toolbar flag, cut, copy or paste. invoke builds a fresh instance through
 * create with the same target and classId, then runs its body once, and no body suspends.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.melritix.flipegramtv

import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import java.net.URLEncoder
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * nextEp is the captured target. It must be an EpisodeItem for classId 0 and a
 * TextFieldSelectionManager for every other classId, or the casts in create and invokeSuspend
 * throw ClassCastException.
 */
class PlayNextEpisodeLambda(val nextEp: Any?, completion: Continuation<Any?>?, val classId: Int) :
    SuspendLambda(1, completion), (Continuation<Any?>) -> Any? {
    var label: Int = 0

    override fun create(completion: Continuation<*>): Continuation<Unit> = when (classId) {
        0 -> PlayNextEpisodeLambda(nextEp as EpisodeItem, completion as Continuation<Any?>, 0)
        1 -> PlayNextEpisodeLambda(nextEp as TextFieldSelectionManager, completion as Continuation<Any?>, 1)
        2 -> PlayNextEpisodeLambda(nextEp as TextFieldSelectionManager, completion as Continuation<Any?>, 2)
        3 -> PlayNextEpisodeLambda(nextEp as TextFieldSelectionManager, completion as Continuation<Any?>, 3)
        else -> PlayNextEpisodeLambda(nextEp as TextFieldSelectionManager, completion as Continuation<Any?>, 4)
    }
    /**
     * Only classId 0 passes its body's value back, which is the URL string; the other blocks
     * always return Unit.
     */
    override fun invoke(p1: Continuation<Any?>): Any? = when (classId) {
        0 -> (create(p1) as PlayNextEpisodeLambda).invokeSuspend(Result.success(Unit))
        else -> { (create(p1) as PlayNextEpisodeLambda).invokeSuspend(Result.success(Unit)); Unit }
    }
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        return when (classId) {
            0 -> {
                val nep = nextEp as EpisodeItem
                // Use the episode's own stream URL; only rebuild it from the fileId when missing.
                if (nep.streamUrl.isNotEmpty()) {
                    nep.streamUrl
                } else {
                    // The name falls back to the title when fileName is empty and is URL-encoded
                    // as UTF-8, so spaces or ampersands cannot break the query. The size parameter
                    // is added only for a positive size, so a fileSize of 0 yields just file_id
                    // and name.
                    val name = nep.fileName.ifEmpty { nep.title }
                    "http://127.0.0.1:8080/stream?file_id=${nep.fileId}${if (nep.fileSize > 0L) "&size=${nep.fileSize}" else ""}&name=${URLEncoder.encode(name, "UTF-8")}"
                }
            }
            1 -> {
                (nextEp as TextFieldSelectionManager).textToolbarShownViaProvider = false
                Unit
            }
            2 -> {
                (nextEp as TextFieldSelectionManager).cut()
                Unit
            }
            3 -> {
                val manager = nextEp as TextFieldSelectionManager
                manager.copy(manager.textToolbarShownViaProvider)
                Unit
            }
            else -> {
                (nextEp as TextFieldSelectionManager).paste()
                Unit
            }
        }
    }
}
