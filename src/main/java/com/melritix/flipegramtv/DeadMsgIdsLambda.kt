/*
 * Combines two suspend blocks, selected by classId. Block 0 polls the view model once a second and
 * completes only when playback is no longer active. Block 1 first refreshes the clipboard entry of
 * a text field selection manager. If there is a nonempty, non-collapsed selection and platform
 * behaviors exist, it then shows the context menu or selection toolbar inside a text
 * classification session. Last, it sets textToolbarShownViaProvider to true. Both blocks keep
 * their progress in label, so a suspended step resumes at the right point when invokeSuspend is
 * called again.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.melritix.flipegramtv

import androidx.compose.foundation.text.selection.PlatformSelectionBehaviorsImpl
import androidx.compose.foundation.text.selection.`PlatformSelectionBehaviorsImpl$onShowContextMenuOrSelectionToolbar$2`
import androidx.compose.foundation.text.selection.`PlatformSelectionBehaviorsImpl$requireTextClassificationSession$2`
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.ui.text.TextRange
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class DeadMsgIdsLambda(val target: Any?, completion: Continuation<Any?>?, val classId: Int) :
    SuspendLambda(1, completion), (Continuation<Any?>) -> Any? {
    var label: Int = 0

    override fun create(completion: Continuation<*>): Continuation<Unit> = when (classId) {
        0 -> DeadMsgIdsLambda(target as MainViewModel, completion as Continuation<Any?>, 0)
        else -> DeadMsgIdsLambda(target as TextFieldSelectionManager, completion as Continuation<Any?>, 1)
    }
    override fun invoke(p1: Continuation<Any?>): Any? = (create(p1) as DeadMsgIdsLambda).invokeSuspend(Result.success(Unit))
    override fun invokeSuspend(result: Result<Any?>): Any? = when (classId) {
        0 -> {
            val viewModel = target as MainViewModel
            // Block 0 uses only labels 0 and 1, and both lead into the same loop, since each pass
            // checks playback again from the top.
            if (label != 0 && label != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            result.getOrThrow()
            // Wait while playback is active, checking once a second.
            do {
                if (!viewModel.isPlaybackActive()) {
                    return Unit
                }
                label = 1
            } while ((suspend { delay(1000L) }).startCoroutineUninterceptedOrReturn(this) !== COROUTINE_SUSPENDED)
            COROUTINE_SUSPENDED
        }
        else -> {
            val tsm = target as TextFieldSelectionManager
            when (label) {
                0 -> {
                    result.getOrThrow()
                    // label moves to 1 before the clipboard update, so a suspended update resumes
                    // past this step.
                    label = 1
                    if ((suspend { tsm.updateClipboardEntry() }).startCoroutineUninterceptedOrReturn(this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                1 -> result.getOrThrow()
                2 -> {
                    result.getOrThrow()
                    tsm.textToolbarShownViaProvider = true
                    return Unit
                }
                else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            val contextTextAndSelection = tsm.getContextTextAndSelection()
            if (contextTextAndSelection != null) {
                val text = contextTextAndSelection.first as String
                val selection = contextTextAndSelection.second as TextRange
                val packedValue = selection.packedValue
                val pb = tsm.platformSelectionBehaviors
                if (pb != null) {
                    // label 2 is set before the possible suspension, and resuming there skips
                    // straight to setting the flag. The flag therefore ends up true on every path
                    // that completes.
                    label = 2
                    val pbImpl = pb as PlatformSelectionBehaviorsImpl
                    // An empty text or a collapsed range such as TextRange(3, 3) shows nothing and
                    // continues without suspending.
                    val outcome: Any? = if (text.isEmpty() || selection.collapsed) {
                        Unit
                    } else {
                        val showBlock = `PlatformSelectionBehaviorsImpl$onShowContextMenuOrSelectionToolbar$2`(packedValue, pbImpl, text, null)
                        val sessionBlock = `PlatformSelectionBehaviorsImpl$requireTextClassificationSession$2`(pbImpl, showBlock, null)
                        (suspend {
                            withContext(pbImpl.coroutineContext, sessionBlock as suspend CoroutineScope.() -> Any?)
                        }).startCoroutineUninterceptedOrReturn(this)
                    }
                    if (outcome === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
            }
            // Mark the toolbar as shown via the provider.
            tsm.textToolbarShownViaProvider = true
            Unit
        }
    }
}
