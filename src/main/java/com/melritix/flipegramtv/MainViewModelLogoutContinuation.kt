/*
 * Runs many small suspend bodies through one SuspendLambda type: classIds 0 to 15 each pick a body
 * in invokeSuspend, and any other id runs a body that emits first into captured. Callers go
 * through invoke, which uses create to build a fresh copy with the same classId and fields, then
 * starts it with Result.success(Unit). Inside each body, label records where to resume after a
 * suspension, and first and captured carry the inputs the body casts to its expected types. A copy
 * must be started through invoke or create before any resume, because an unexpected label throws
 * IllegalStateException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(InternalCoroutinesApi::class)

package com.melritix.flipegramtv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.window.`AndroidPopup_androidKt$Popup$5$1`
import com.melritix.flipegramtv.data.db.FavoriteDao
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.stream.v3.StreamWarmup
import com.melritix.flipegramtv.data.stream.v3.TdDataSource
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.`InterruptibleKt$runInterruptible$2`
import kotlinx.coroutines.channels.ProducerCoroutine
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.`FlowKt__DelayKt$debounceInternal$1$values$1$1`
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.`StartedLazily$command$1$1`
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.flow.internal.ChannelFlowOperator

// One class holds several coroutine bodies; classId selects the body that runs.
class MainViewModelLogoutContinuation(var first: Any?,
                                      val captured: Any?,
                                      completion: Continuation<Any?>?,
                                      val classId: Int
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * Holds the resume state: 0 before the first run, 1 after the first suspension, and 2 after
     * the second in classId 8. ClassId 3 never suspends, so there it holds an item index instead.
     */
    var label: Int = 0

    // For classId 3 the label field carries the item index instead of a suspension state.
    constructor(label: Int, category: MediaCategory, state: MutableIntState, completion: Continuation<Any?>?) :
            this(category, state, completion, 3) {
        // This runs after the primary constructor has set label to 0, so the index passed in
        // replaces that default.
        this.label = label
    }

    /**
     * Used by bodies that need only one captured input, so first starts as null.
     */
    constructor(captured: Any?, completion: Continuation<Any?>?, classId: Int) :
            this(null, captured, completion, classId)

    /**
     * Returns a fresh copy for a new run. Every copy except classId 3 starts at label 0. Ids 11 to
     * 14 and the default take the new receiver value as first, and the other ids keep their stored
     * first and ignore value.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return when (classId) {
            0 -> MainViewModelLogoutContinuation(this.first, this.captured, completion as Continuation<Any?>, this.classId)
            1 -> MainViewModelLogoutContinuation(this.first, this.captured, completion as Continuation<Any?>, this.classId)
            2 -> MainViewModelLogoutContinuation(this.first, this.captured, completion as Continuation<Any?>, this.classId)
            // Goes through the index constructor so the copy keeps the item index held in label,
            // not a reset 0.
            3 -> MainViewModelLogoutContinuation(this.label, this.first as MediaCategory, this.captured as MutableIntState, completion as Continuation<Any?>)
            4 -> MainViewModelLogoutContinuation(this.first, this.captured, completion as Continuation<Any?>, this.classId)
            5 -> MainViewModelLogoutContinuation(this.first, this.captured, completion as Continuation<Any?>, this.classId)
            6 -> MainViewModelLogoutContinuation(this.first, this.captured, completion as Continuation<Any?>, this.classId)
            7 -> MainViewModelLogoutContinuation(this.first, this.captured, completion as Continuation<Any?>, this.classId)
            8 -> MainViewModelLogoutContinuation(this.first, this.captured, completion as Continuation<Any?>, this.classId)
            9 -> MainViewModelLogoutContinuation(this.first, this.captured, completion as Continuation<Any?>, this.classId)
            10 -> MainViewModelLogoutContinuation(this.first, this.captured, completion as Continuation<Any?>, this.classId)
            // For 11 and 13 the value is the producer that invoke passes in, and for 12 and 14 it
            // is the flow collector.
            11 -> MainViewModelLogoutContinuation(value, this.captured, completion as Continuation<Any?>, this.classId)
            12 -> MainViewModelLogoutContinuation(value, this.captured, completion as Continuation<Any?>, this.classId)
            13 -> MainViewModelLogoutContinuation(value, this.captured, completion as Continuation<Any?>, this.classId)
            14 -> MainViewModelLogoutContinuation(value, this.captured, completion as Continuation<Any?>, this.classId)
            15 -> MainViewModelLogoutContinuation(this.first, this.captured, completion as Continuation<Any?>, this.classId)
            else -> {
                // Forces classId 16. Any id outside 0 to 15 reaches the emit body in invokeSuspend
                // either way.
                MainViewModelLogoutContinuation(value, this.captured, completion as Continuation<Any?>, 16)
            }
        }
    }

    /**
     * Never runs the receiver's own state. It always builds a new copy through create and starts
     * that copy with a success of Unit, which the first getOrThrow in each body accepts.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId) {
            3 -> {
                (this.create(p1 as CoroutineScope, p2 as Continuation<*>) as MainViewModelLogoutContinuation).invokeSuspend(Result.success(Unit))
                // The classId 3 body has no suspension point, so its result is always Unit and it
                // can be dropped.
                return Unit
            }
            11 -> {
                return (this.create(p1 as ProducerCoroutine<*>, p2 as Continuation<*>) as MainViewModelLogoutContinuation).invokeSuspend(
                    Result.success(Unit)
                )
            }
            12 -> {
                (this.create(p1 as FlowCollector<*>, p2 as Continuation<*>) as MainViewModelLogoutContinuation).invokeSuspend(
                    Result.success(Unit)
                )
                // Matches the classId 12 body, which returns COROUTINE_SUSPENDED from its first
                // step every time.
                return COROUTINE_SUSPENDED
            }
            13 -> {
                return (this.create(p1 as ProducerCoroutine<*>, p2 as Continuation<*>) as MainViewModelLogoutContinuation).invokeSuspend(
                    Result.success(Unit)
                )
            }
            14 -> {
                return (this.create(p1 as FlowCollector<*>, p2 as Continuation<*>) as MainViewModelLogoutContinuation).invokeSuspend(
                    Result.success(Unit)
                )
            }
            else -> {
                 return (this.create(p1, p2 as Continuation<*>) as MainViewModelLogoutContinuation).invokeSuspend(Result.success(Unit))
            }

        }
    }

    /**
     * Each suspending body follows the same pattern. At label 0 it checks the incoming result,
     * sets label to the next state, and starts the suspend call with this as its continuation. If
     * that call finishes at once, control falls through to the code after it. If it suspends, the
     * body returns COROUTINE_SUSPENDED and later re-enters here at the new label.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        when (classId) {
            0 -> {
                val outcome: Any?
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        val telegramService: RealTelegramService = (this.first as MainViewModel).telegramService
                        val channelId: Long = (this.captured as ManagedChannel).id
                        // Setting label before the call matters. If the call suspends, the resume
                        // enters the label 1 branch instead of calling leaveChat a second time.
                        this.label = 1
                        // The call returns either leaveChat's value or COROUTINE_SUSPENDED.
                        outcome = (suspend { telegramService.leaveChat(channelId) }).startCoroutineUninterceptedOrReturn(this)
                        if (outcome == suspended) {
                            return suspended
                        }
                    }
                    // On resume, the value delivered by leaveChat becomes this body's own result.
                    1 -> outcome = result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return outcome
            }
            1 -> {
                val model: MainViewModel = this.first as MainViewModel
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        // Combines five sources, four state flows of the model and the favorites
                        // flow of the captured FavoriteDao, through the given transform. Combine
                        // produces a value only after every source has emitted once.
                        val homeFeed: Flow<Any?> = combine<Any?, Any?, Any?, Any?, Any?, Any?>(
                            model._categories,
                            model._officialChannels,
                            model._hideIncompleteSeries,
                            model._seriesPilotStatus,
                            (this.captured as FavoriteDao).getAllFavorites(),
                            `MainViewModel$observeHomeFeedComputation$1$1`(null) as suspend (Any?, Any?, Any?, Any?, Any?) -> Any?
                        )
                        // This action receives the model. collectLatest cancels an action that is
                        // still running when a newer combined value arrives.
                        val action = `InterruptibleKt$runInterruptible$2`(model, null, 12) as suspend (Any?) -> Unit
                        this.label = 1
                        if ((suspend { homeFeed.collectLatest(action) }).startCoroutineUninterceptedOrReturn(this) == suspended) {
                            return suspended
                        }
                    }
                    // Reached only when the combined flow finishes. The body then completes with
                    // Unit.
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            2 -> {
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        // Runs the captured callback only when the text is blank, and only after
                        // waiting. For example, "" or "  " triggers the callback after 1500 ms,
                        // while "abc" returns at once and never calls it.
                        if (!(this.first as String).isBlank()) {
                            return Unit
                        }
                        this.label = 1
                        if ((suspend { delay(1500L) }).startCoroutineUninterceptedOrReturn(this) == suspended) {
                            return suspended
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                (this.captured as Function0<*>).invoke()
                return Unit
            }
            3 -> {
                // Grows a visible-count state in steps of five once the index reaches it. Example
                // with 20 items and a count of 10: index 10 sets the count to min(15, 20) = 15.
                // Later, index 17 with a count of 15 sets it to min(22, 20) = 20. Index 9 is below
                // the count and changes nothing.
                val cat = this.first as MediaCategory
                result.getOrThrow()
                val safeVisibleCount = this.captured as MutableIntState
                if (this.label >= safeVisibleCount.intValue && this.label < cat.items.size) {
                    safeVisibleCount.intValue =
                        Math.min(this.label + 5, cat.items.size)
                }
                return Unit
            }
            4 -> {
                // Warming needs the flag to be true and a positive fileId. Both are checked only
                // before the 250 ms delay, so a flag that turns false during the wait does not
                // stop the warm call.
                val head = this.first as WatchProgressEntity
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        val shouldWarm = this.captured as MutableState<Boolean>
                        if (!shouldWarm.value || head.fileId <= 0) {
                            return Unit
                        }
                        this.label = 1
                        if ((suspend { delay(250L) }).startCoroutineUninterceptedOrReturn(this) == suspended) {
                            return suspended
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // The call gets the file id and two 0L arguments.
                StreamWarmup.warm(head.fileId, 0L, 0L)
                return Unit
            }
            5 -> {
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        val shouldWarm = this.captured as MutableState<Boolean>
                        if (!shouldWarm.value) {
                            return Unit
                        }
                        this.label = 1
                        if ((suspend { delay(250L) }).startCoroutineUninterceptedOrReturn(this) == suspended) {
                            return suspended
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // Same delay and flag check as classId 4, but it passes the whole MediaItem and
                // checks no file id.
                StreamWarmup.warm(this.first as MediaItem)
                return Unit
            }
            // Waits 120 ms, then copies the int in first into captured.
            6 -> {
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        this.label = 1
                        if ((suspend { delay(120L) }).startCoroutineUninterceptedOrReturn(this) == suspended) {
                            return suspended
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val safeVisibleCount2 = this.captured as MutableIntState
                val firstVisibleItemIndex = this.first as MutableIntState
                // The value is read after the delay, so it reflects the state at that moment, not
                // at launch.
                safeVisibleCount2.intValue = firstVisibleItemIndex.intValue
                return Unit
            }
            // Scrolls the grid with MutatePriority.Default, using a block built from the grid
            // state and 8, and only after the scroll finishes requests focus.
            7 -> {
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        val gridState = this.first as LazyGridState
                        this.label = 1
                        val scrollBlock = `AndroidPopup_androidKt$Popup$5$1`(
                            gridState,
                            null,
                            8
                        ) as suspend ScrollScope.() -> Unit
                        if ((suspend { gridState.scroll(MutatePriority.Default, scrollBlock) })
                                .startCoroutineUninterceptedOrReturn(this) == suspended
                        ) {
                            return suspended
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // Any Exception thrown by requestFocus is discarded, so the body still returns
                // Unit.
                try {
                    (this.captured as FocusRequester).requestFocus()
                } catch (_: Exception) {
                }
                return Unit
            }
            // Runs two animations one after the other. First goes to 1f over 400 ms with linear
            // easing, then captured goes to 1f over 1000 ms with FastOutSlowInEasing. The labels
            // step from 0 to 1 to 2.
            8 -> {
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        val firstAnimatable = this.first as Animatable<Float, AnimationVector1D>
                        this.label = 1
                        if ((suspend {
                                firstAnimatable.animateTo(1.0f, tween(400, easing = LinearEasing))
                            }).startCoroutineUninterceptedOrReturn(this) == suspended
                        ) {
                            return suspended
                        }
                    }
                    1 -> result.getOrThrow()
                    // Resumes after the second animation, which is the end of the body.
                    2 -> {
                        result.getOrThrow()
                        return Unit
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val secondAnimatable = this.captured as Animatable<Float, AnimationVector1D>
                // Setting label to 2 before the call makes a resume skip the first animation.
                this.label = 2
                if ((suspend {
                        secondAnimatable.animateTo(1.0f, tween(1000, easing = FastOutSlowInEasing))
                    }).startCoroutineUninterceptedOrReturn(this) == suspended
                ) {
                    return suspended
                }
                return Unit
            }
            // If the boolean in first is true, waits 500 ms and then clears the captured milestone
            // flag. If it is false, the flag is left alone.
            9 -> {
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        if (!((this.first as MutableState<*>).value as Boolean)) {
                            return Unit
                        }
                        this.label = 1
                        if ((suspend { delay(500L) }).startCoroutineUninterceptedOrReturn(this) == suspended) {
                            return suspended
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val showMilestone = this.captured as MutableState<Boolean>
                showMilestone.value = false
                return Unit
            }
            10 -> {
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        // The source is read once at the start, so this run never sees a source
                        // set into the state later. A null source ends the body at once.
                        val source = (this.first as MutableState<*>).value as TdDataSource?
                        if (source == null) {
                            return Unit
                        }
                        val downloadSpeed: Flow<*> = source.downloadSpeed
                        // The collector built with 3 gets the captured float state, which it
                        // receives for each download speed value.
                        val collector = `FlowKt__DelayKt$debounceInternal$1$values$1$1`(
                            3,
                            this.captured as MutableFloatState
                        ) as FlowCollector<Any?>
                        this.label = 1
                        if ((suspend { downloadSpeed.collect(collector) }).startCoroutineUninterceptedOrReturn(this) == suspended) {
                            return suspended
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // The collected flow never completes normally.
                throw KotlinNothingValueException()
            }
            // Forwards every value of the captured flow to a collector built with 0 and the
            // producer that create put in first. The body completes with Unit when the source flow
            // ends.
            11 -> {
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        val source = this.captured as Flow<Any?>
                        val sender = `FlowKt__DelayKt$debounceInternal$1$values$1$1`(
                            0,
                            this.first
                        ) as FlowCollector<Any?>
                        this.label = 1
                        if ((suspend { source.collect(sender) }).startCoroutineUninterceptedOrReturn(this) == suspended) {
                            return suspended
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            12 -> {
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        val collector = this.first as FlowCollector<Any?>
                        // The BooleanRef is created fresh for each run and shared only with the
                        // command collector built below.
                        val started = Ref.BooleanRef()
                        val subscriptionCount = this.captured as SharedFlow<Any?>
                        val command = `StartedLazily$command$1$1`(
                            started,
                            0,
                            collector
                        ) as FlowCollector<Any?>
                        this.label = 1
                        (suspend { subscriptionCount.collect(command) }).startCoroutineUninterceptedOrReturn(this)
                        return suspended
                    }
                    1 -> {
                        result.getOrThrow()
                        // SharedFlow collection never completes normally, so reaching this point
                        // ends in KotlinNothingValueException.
                        throw KotlinNothingValueException()
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            13 -> {
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        // First holds the producer scope passed through invoke and create.
                        // collectTo sends the channel flow's values into it.
                        val producer = this.first as ProducerScope<Any?>
                        val flow = this.captured as ChannelFlow<Any?>
                        this.label = 1
                        if ((suspend { flow.collectTo(producer) }).startCoroutineUninterceptedOrReturn(this) == suspended) {
                            return suspended
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            14 -> {
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        // Runs the operator's flowCollect with the collector that create stored in
                        // first, and completes with Unit.
                        val collector = this.first as FlowCollector<Any?>
                        val operator = this.captured as ChannelFlowOperator<Any?, Any?>
                        this.label = 1
                        if ((suspend { operator.flowCollect(collector) }).startCoroutineUninterceptedOrReturn(this) == suspended) {
                            return suspended
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            // Both the flow and its collector are fixed at construction, because create keeps
            // first for this id.
            15 -> {
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        val flow = this.first as Flow<Any?>
                        val collector = this.captured as FlowCollector<Any?>
                        this.label = 1
                        if ((suspend { flow.collect(collector) }).startCoroutineUninterceptedOrReturn(this) == suspended) {
                            return suspended
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
        }
        // Emits first to the captured collector exactly once. Label 1 is the resume after that
        // emit suspended, and it has nothing left to do.
        return when (this.label) {
            0 -> {
                result.getOrThrow()
                val value: Any? = this.first
                val collector = this.captured as FlowCollector<Any?>
                this.label = 1
                if ((suspend { collector.emit(value) }).startCoroutineUninterceptedOrReturn(this) == suspended) {
                    return suspended
                }
                return Unit
            }
            1 -> {
                result.getOrThrow()
                return Unit
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }
}
