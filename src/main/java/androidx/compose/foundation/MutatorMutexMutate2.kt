/*
 * Runs one of nine coroutine bodies, picked by classId: two mutations guarded by a mutator mutex,
 * a channel-driven animation loop, tap detection, running a recomposer while following the
 * animation scale, a scroll-then-focus step, staggered intro animations, a debounced filter for
 * produced state, and a detail-screen focus step. The constructors only pack their arguments into
 * six untyped slots plus the selector. invoke casts those slots back, so each constructor must
 * fill the slots that the chosen branch reads. Branches share state only through the captured
 * objects, and the caller's CoroutineScope supplies both the Job and the target for child
 * launches.
 */
package androidx.compose.foundation

import android.util.Log
import android.view.View

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.MutatePriority as AnimationMutatePriority
import androidx.compose.animation.core.MutationInterruptedException
import androidx.compose.animation.core.MutatorMutex as AnimationMutatorMutex
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.PressGestureScopeImpl
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.MotionDurationScaleImpl
import androidx.compose.ui.platform.getAnimationScaleFlowFor
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.ui.home.XuperNavTab

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * Several coroutine bodies sharing one class; [classId] selects which one runs and the
 * captured values are kept in the six slots below.
 */
class MutatorMutexMutate2 private constructor(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val target: Any?,
    private val block: Any?,
) {
    /**
     * Arguments arrive in a different order from the slots they fill; for example, the third
     * argument becomes first. This fits branch 5 and the default branch, which read MutableStates
     * from fourth, target and block.
     */
    constructor(
        second: Any?,
        third: Any?,
        first: Any?,
        fourth: MutableState<*>,
        target: MutableState<*>,
        block: MutableState<*>,
        classId: Int,
    ) : this(classId, first, second, third, fourth, target, block)

    /**
     * Always selects branch 3: onPress goes to first, scope to second, onTap to target,
     * onLongPress to fourth and onDoubleTap to block.
     */
    constructor(
        scope: PointerInputScope,
        onPress: suspend PressGestureScope.(Offset) -> Unit,
        onDoubleTap: ((Offset) -> Unit)?,
        onLongPress: ((Offset) -> Unit)?,
        onTap: ((Offset) -> Unit)?,
    ) : this(3, onPress, scope, null, onLongPress, onTap, onDoubleTap)

    /**
     * Leaves second and third null. This fits branch 1, which reads a channel, an Animatable and
     * two MutableStates.
     */
    constructor(
        first: Any?,
        fourth: Any?,
        target: Any?,
        block: MutableState<*>,
        classId: Int,
    ) : this(classId, first, null, null, fourth, target, block)

    /**
     * Leaves third null. This fits branches 4, 6 and 7, whose reads are all limited to first,
     * second, fourth, target and block.
     */
    constructor(
        second: Any?,
        first: Any?,
        fourth: Any?,
        target: Any?,
        block: Any?,
        classId: Int,
    ) : this(classId, first, second, null, fourth, target, block)

    /**
     * Fills only target and block, matching branches 0 and 2, which take a mutex from target and
     * the suspend body from block.
     */
    constructor(
        target: Any?,
        block: suspend () -> Any?,
        classId: Int,
    ) : this(classId, null, null, null, null, target, block)

    /**
     * Every cast is unchecked, so a slot holding the wrong type fails with ClassCastException at
     * its cast.
     */
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(scope: CoroutineScope): Any? {
        // Branches 0 and 2 return the block's result; every other branch returns Unit.
        when (classId) {
            0 -> {
                // Mutation under the foundation mutex with default priority
                val mutex = target as MutatorMutex
                // The mutator is tied to the caller's Job; a scope without a Job throws
                // NullPointerException here.
                val newMutator = MutatorMutex.Mutator(MutatePriority.Default, scope.coroutineContext[Job]!!)
                // The mutator is handed to the mutex before the lock is taken, while the previous
                // holder may still be running.
                mutex.tryMutateOrCancel(newMutator)

                val subMutex = mutex.mutex
                // The lock serializes block bodies, so only one body runs at a time.
                subMutex.lock()
                try {
                    return (block as suspend () -> Any?)()
                } finally {
                    try {
                        // compareAndSet clears the slot only if it still holds this mutator, so a
                        // newer mutator that has since replaced it stays registered.
                        mutex.currentMutator.compareAndSet(newMutator, null)
                    } finally {
                        // The nested finally releases the lock even if clearing the mutator
                        // throws.
                        subMutex.unlock()
                    }
                }
            }
            1 -> {
                // Each received target (conflated with any newer one) is animated in its own job
                val channel = first as Channel<Any?>
                val animatable = fourth as Animatable<Any?, AnimationVector>
                val specState = target as MutableState<*>
                val listenerState = block as MutableState<*>
                for (value in channel) {
                    // This drains one newer queued value if there is one. For example, with 3 and
                    // 5 queued, the loop receives 3, tryReceive takes 5, and only 5 is animated.
                    val newTarget = channel.tryReceive().getOrNull() ?: value
                    // Each value is animated in a child job, so the loop keeps receiving while an
                    // animation runs.
                    scope.launch {
                        // Launches whose target equals the current target do nothing and do not
                        // call the listener.
                        if (newTarget != animatable.targetValue) {
                            // The spec and listener are read when this launch runs, so later
                            // changes to the states take effect on the next value.
                            animatable.animateTo(newTarget, specState.value as AnimationSpec<Any?>)
                            (listenerState.value as ((Any?) -> Unit)?)?.invoke(animatable.value)
                        }
                    }
                }
                // Reached only after the channel is closed and drained.
                return Unit
            }
            2 -> {
                // Mutation under the animation mutex, interrupting the running one
                val mutex = target as AnimationMutatorMutex
                val newMutator = AnimationMutatorMutex.Mutator(scope.coroutineContext[Job]!!)
                val currentMutator = mutex.currentMutator
                // If another mutator swaps in between get and compareAndSet, the loop retries with
                // the fresh value.
                while (true) {
                    val oldMutator = currentMutator.get()
                    if (oldMutator != null) {
                        val priority = AnimationMutatePriority.Default
                        if (priority < priority) {
                            throw CancellationException("Current mutation had a higher priority")
                        }
                    }
                    if (currentMutator.compareAndSet(oldMutator, newMutator)) {
                        if (oldMutator != null) {
                            // The old job is cancelled only after this mutator is installed, so
                            // the slot never points at a cancelled mutator.
                            oldMutator.job.cancel(MutationInterruptedException("Mutation interrupted"))
                        }
                        break
                    }
                }

                // The same lock-and-clear sequence as branch 0 follows.
                val subMutex = mutex.mutex
                subMutex.lock()
                try {
                    return (block as suspend () -> Any?)()
                } finally {
                    try {
                        mutex.currentMutator.compareAndSet(newMutator, null)
                    } finally {
                        subMutex.unlock()
                    }
                }
            }
            3 -> {
                // Tap detection: every gesture drives the press scope
                val pointerScope = second as PointerInputScope
                val onPress = first as suspend PressGestureScope.(Offset) -> Unit
                val onTap = target as ((Offset) -> Unit)?
                val pressScope = PressGestureScopeImpl(pointerScope)
                pointerScope.awaitEachGesture {
                    val down = awaitFirstDown()
                    // Consuming the down keeps other handlers from treating it as their own.
                    down.consume()
                    // onPress runs in its own job, so this loop can wait for the up while onPress
                    // suspends.
                    scope.launch {
                        pressScope.reset()
                        pressScope.onPress(down.position)
                    }
                    val up = waitForUpOrCancellation()
                    // A null result means the gesture was cancelled rather than lifted. In that
                    // case the press scope is cancelled and no tap fires.
                    if (up == null) {
                        scope.launch { pressScope.cancel() }
                    } else {
                        up.consume()
                        scope.launch { pressScope.release() }
                        // onTap runs synchronously with the up position, after the release is
                        // launched.
                        onTap?.invoke(up.position)
                    }
                }
                return Unit
            }
            4 -> {
                // Runs the recomposer, following the system animation scale while it does
                val observer = target as LifecycleObserver
                val lifecycleOwner = fourth as LifecycleOwner
                var durationScaleJob: Job? = null
                try {
                    // A null holder skips scale tracking entirely.
                    val scaleSetting = (second as Ref.ObjectRef<MotionDurationScaleImpl?>).element
                    durationScaleJob = if (scaleSetting != null) {
                        val animationScaleFlow = getAnimationScaleFlowFor((block as View).context.applicationContext)
                        // The current scale is set before collecting, so recomposition starts with
                        // it instead of waiting for the first emission.
                        scaleSetting.scaleFactor = animationScaleFlow.value
                        scope.launch {
                            animationScaleFlow.collect { scaleSetting.scaleFactor = it }
                        }
                    } else {
                        null
                    }
                    (first as Recomposer).runRecomposeAndApplyChanges()
                } finally {
                    // The finally block stops the scale collector and removes the observer even
                    // when this coroutine is cancelled.
                    durationScaleJob?.cancel()
                    lifecycleOwner.lifecycle.removeObserver(observer)
                }
                return Unit
            }
            5 -> {
                // Scrolls the list back to the top, then moves focus there on the next frame
                val listState = second as LazyListState?
                val focusRequester = third as FocusRequester
                val tab = first as XuperNavTab
                try {
                    // A null list state skips the scroll. Failures are swallowed so that focus is
                    // still attempted.
                    listState?.scrollToItem(0, 0)
                } catch (e: Exception) {
                }
                // Waiting one frame lets the scrolled layout settle before focus is requested.
                withFrameNanos { }
                try {
                    // If requestFocus throws, the two resets below are skipped and block is set to
                    // tab instead.
                    focusRequester.requestFocus()
                    (fourth as MutableState<Boolean>).value = false
                    (target as MutableState<Any?>).value = null
                } catch (e: Exception) {
                    (block as MutableState<XuperNavTab>).value = tab
                }
                return Unit
            }
            6 -> {
                // Staggered intro animations
                val logoAnimatable = second as Animatable<Float, AnimationVector1D>
                val pairedAnimatable = first as Animatable<Float, AnimationVector1D>
                // The logo and paired animations run one after the other in a single child job.
                scope.launch {
                    logoAnimatable.animateTo(1f)
                    pairedAnimatable.animateTo(1f)
                }
                // launch returns at once, so this 900 ms is counted from the start of the body,
                // not from the end of those animations.
                delay(900L)
                scope.launch { logoAnimatable.animateTo(1f) }
                val secondAnimatable = fourth as Animatable<Float, AnimationVector1D>
                scope.launch { secondAnimatable.animateTo(1f) }
                val thirdAnimatable = target as Animatable<Float, AnimationVector1D>
                scope.launch { thirdAnimatable.animateTo(1f) }
                // The last animation starts about 1100 ms after the body began.
                delay(200L)
                val lastAnimatable = block as Animatable<Float, AnimationVector1D>
                scope.launch { lastAnimatable.animateTo(1f) }
                return Unit
            }
            7 -> {
                // Produces the filtered results after a short debounce
                val producer = scope as ProduceStateScope<Any?>
                val queryState = fourth as MutableState<String>
                // A non-null first or a blank query publishes an empty list at once, with no
                // delay.
                if (first as List<*>? != null || queryState.value.isBlank()) {
                    producer.value = emptyList<Any?>()
                    return Unit
                }
                // A cancellation during this 200 ms wait publishes nothing.
                delay(200L)
                val items = target as List<*>
                // The query is re-read after the delay and matched case-insensitively against
                // toString; for example, "ab" matches "xAbc".
                producer.value = withContext(Dispatchers.Default) {
                    val query = queryState.value
                    items.filter { it.toString().contains(query, ignoreCase = true) }
                }
                return Unit
            }
            else -> {
                // Focuses the detail screen on entry and again once nothing else holds focus
                val focusRequester = first as FocusRequester
                val item = third as MediaItem
                val screen = second as String
                // Logs the screen, item id and title on entry.
                Log.i(
                    "STREAMBOX_DETAIL_FOCUS",
                    "SCREEN_ENTER screen=$screen itemId=${item.id} title=${item.title}",
                )
                // Focus failures are ignored here and at the retry.
                try {
                    focusRequester.requestFocus()
                } catch (e: Exception) {
                }
                // After 40 ms, focus is requested again only if fourth is null and both boolean
                // states are false.
                delay(40L)
                if ((fourth as MutableState<String?>).value == null &&
                    !(target as MutableState<Boolean>).value &&
                    !(block as MutableState<Boolean>).value
                ) {
                    try {
                        focusRequester.requestFocus()
                    } catch (e: Exception) {
                    }
                }
                return Unit
            }
        }
    }
}
