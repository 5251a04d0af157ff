/*
 * One callback object taking a single argument runs one of twelve bodies chosen by the id fixed at
 * construction, using up to four captured values that each body casts to its own types. Ids 0 to
 * 10 pick a named branch and any other id falls to the last one. The bodies cover starting an
 * input session for a focused text field, stepping an infinite transition on each frame, per-frame
 * fling steps, summing prefetched grid item sizes, and a background repository lookup. The rest
 * handle focus changes, info clicks, directional focus wiring and applying a chosen poster. If the
 * captured values do not match the casts of the chosen branch, invoke fails with a
 * ClassCastException.
 */
package androidx.compose.foundation.text

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.widget.Toast

import androidx.compose.animation.core.AnimationScope
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.ArcSplineKt
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.`ScrollingLogic$doFlingAnimation$2$reverseScope$1`
import androidx.compose.foundation.gestures.`ScrollingLogic$nestedScrollScope$1`
import androidx.compose.foundation.lazy.grid.LazyGridMeasureResult
import androidx.compose.foundation.lazy.layout.PrefetchHandleProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusStateImpl
import androidx.compose.ui.geometry.SizeKt
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import androidx.compose.ui.text.input.TextInputSession
import androidx.profileinstaller.DeviceProfileWriter

import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.tmdb.TmdbCandidate
import com.melritix.flipegramtv.data.tmdb.TmdbRepository
import com.melritix.flipegramtv.ui.home.MenuMetricsTracker
import com.melritix.flipegramtv.ui.home.NavigationFocusOrigin
import com.melritix.flipegramtv.ui.home.XuperNavTab

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelayKt
import kotlinx.coroutines.flow.`FlowKt__ShareKt$launchSharing$1`
import kotlinx.coroutines.scheduling.DefaultIoScheduler

import okio.`FileSystem$$ExternalSyntheticOutline2`

// Several lambdas merged into one class; $r8$classId selects the body that invoke runs.
class `CoreTextFieldKt$$ExternalSyntheticLambda2` : Function1<Any?, Any?> {

    /**
     * Branch selector, read on every invoke; ids outside 0 to 10 run the final else branch.
     */
    @JvmField
    val `$r8$classId`: Int
    /**
     * Untyped captures shared by all branches; each branch casts them to the types it needs, so
     * their meaning depends on the id.
     */
    @JvmField
    val `f$0`: Any?
    @JvmField
    val `f$1`: Any?
    @JvmField
    val `f$2`: Any?
    @JvmField
    val `f$3`: Any?

    constructor(list: ArrayList<Int>?, ref: Ref.IntRef, items: List<*>, index: Int, result: LazyGridMeasureResult) {
        // This constructor always selects the grid-prefetch branch; the list may be null, which
        // that branch allows through its safe call on add.
        `$r8$classId` = 4
        `f$0` = list
        `f$1` = ref
        `f$2` = items
        `f$3` = result
    }

    /**
     * General constructor: the caller must pass values whose order and types match the casts of
     * the branch that classId selects.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, classId: Int) {
        `$r8$classId` = classId
        `f$0` = first
        `f$1` = second
        `f$2` = third
        `f$3` = fourth
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? {
        when (`$r8$classId`) {
            // Opens an IME session only while the field has focus, but returns the dispose handle
            // whether or not a session was opened.
            0 -> {
                val state = `f$0` as LegacyTextFieldState
                val service = `f$1` as TextInputService
                val value = `f$2` as TextFieldValue
                val options = `f$3` as ImeOptions
                if (state.hasFocus) {
                    val processor = state.processor
                    val onValueChange = state.onValueChange
                    val onImeActionPerformed = state.onImeActionPerformed
                    val ref = Ref.ObjectRef<Any?>()
                    val onEditCommands = `BasicTextFieldKt$$ExternalSyntheticLambda2`(processor, onValueChange, ref)
                    val platformTextInputService = service.platformTextInputService
                    platformTextInputService.startInput(value, options, onEditCommands, onImeActionPerformed)
                    val session = TextInputSession(service, platformTextInputService)
                    // Records the new session as the service's current one before it is stored on
                    // the field state.
                    service._currentInputSession.set(session)
                    ref.element = session
                    state.inputSession = session
                }
                return `CoreTextFieldKt$CoreTextField$lambda$22$0$$inlined$onDispose$1`()
            }
            // Frame callback: the argument is the frame time in nanoseconds, and it moves every
            // child animation of the transition forward.
            1 -> {
                val frameTimeState = `f$0` as MutableState<*>
                val infiniteTransition = `f$1` as InfiniteTransition
                val floatRef = `f$2` as Ref.FloatRef
                val coroutineScope = `f$3` as CoroutineScope
                val frameTimeNanos = arg as Long
                val frameTime = frameTimeState.value as State<*>?
                val currentTimeNanos = if (frameTime != null) (frameTime.value as Number).toLong() else frameTimeNanos
                val startTimeNanos = infiniteTransition.startTimeNanos
                val mutableVector = infiniteTransition._animations
                // A start time of Long.MIN_VALUE, or a change in the duration scale since the last
                // frame, restarts timing: the start time resets and every child animation is
                // flagged to take a new offset.
                if (startTimeNanos == Long.MIN_VALUE
                    || floatRef.element != ArcSplineKt.getDurationScale(coroutineScope.coroutineContext)) {
                    infiniteTransition.startTimeNanos = frameTimeNanos
                    val content = mutableVector.content
                    val size = mutableVector.size
                    for (index in 0 until size) {
                        (content[index] as InfiniteTransition.TransitionAnimationState<Any?, AnimationVector>).startOnTheNextFrame = true
                    }
                    floatRef.element = ArcSplineKt.getDurationScale(coroutineScope.coroutineContext)
                }
                val durationScale = floatRef.element
                // A scale of zero means no animation, so each child jumps to its target and stays
                // flagged to restart once the scale is non-zero.
                if (durationScale == 0.0f) {
                    val content = mutableVector.content
                    val size = mutableVector.size
                    for (index in 0 until size) {
                        val transitionAnimationState = content[index] as InfiniteTransition.TransitionAnimationState<Any?, AnimationVector>
                        val mutableTargetValue = transitionAnimationState.animation.mutableTargetValue
                        transitionAnimationState.`value$delegate`.value = mutableTargetValue
                        transitionAnimationState.startOnTheNextFrame = true
                    }
                } else {
                    // Elapsed time is stretched by the scale. Example: current time 2,000,000,000,
                    // start 1,000,000,000 and scale 2.0 give a play time of 500,000,000.
                    val playTimeNanos = ((currentTimeNanos - infiniteTransition.startTimeNanos) / durationScale).toLong()
                    val content = mutableVector.content
                    val size = mutableVector.size
                    var allFinished = true
                    for (index in 0 until size) {
                        val transitionAnimationState = content[index] as InfiniteTransition.TransitionAnimationState<Any?, AnimationVector>
                        var isFinished = transitionAnimationState.isFinished
                        if (!isFinished) {
                            transitionAnimationState.`this$0`.`refreshChildNeeded$delegate`.value = false
                            // On a child's first frame its offset is set to the current play time,
                            // so its own time begins at zero.
                            if (transitionAnimationState.startOnTheNextFrame) {
                                transitionAnimationState.startOnTheNextFrame = false
                                transitionAnimationState.playTimeNanosOffset = playTimeNanos
                            }
                            val animationPlayTime = playTimeNanos - transitionAnimationState.playTimeNanosOffset
                            val valueFromNanos = transitionAnimationState.animation.getValueFromNanos(animationPlayTime)
                            transitionAnimationState.`value$delegate`.value = valueFromNanos
                            isFinished = transitionAnimationState.animation.isFinishedFromNanos(animationPlayTime)
                            transitionAnimationState.isFinished = isFinished
                        }
                        if (!isFinished) {
                            allFinished = false
                        }
                    }
                    // The transition counts as running while any child is unfinished; with no
                    // children, allFinished stays true and running becomes false.
                    infiniteTransition.`isRunning$delegate`.value = !allFinished
                }
                return Unit
            }
            // Per-frame fling step: only the change since the previous frame is scrolled, and the
            // animated velocity is saved for the caller.
            2 -> {
                val lastValue = `f$0` as Ref.FloatRef
                val reverseScope = `f$1` as `ScrollingLogic$doFlingAnimation$2$reverseScope$1`
                val velocityRef = `f$2` as Ref.FloatRef
                val scope = arg as AnimationScope<Any?, AnimationVector>
                val delta = (scope.`value$delegate`.value as Number).toFloat() - lastValue.element
                val consumed = reverseScope.scrollBy(delta)
                lastValue.element = (scope.`value$delegate`.value as Number).toFloat()
                velocityRef.element = (scope.typeConverter.convertFromVector.invoke(scope.velocityVector) as Number).toFloat()
                // Stops the fling when the scroll consumes the delta less than fully. Example: a
                // delta of 10 with 9.2 consumed leaves 0.8, which is above 0.5, so the animation
                // is cancelled.
                if (Math.abs(delta - consumed) > 0.5f) {
                    scope.cancelAnimation()
                }
                return Unit
            }
            3 -> {
                val lastValue = `f$0` as Ref.FloatRef
                val writer = `f$1` as DeviceProfileWriter
                val nestedScrollScope = `f$2` as `ScrollingLogic$nestedScrollScope$1`
                val shouldStop = `f$3` as `TextFieldCursorKt$$ExternalSyntheticLambda1`
                val scope = arg as AnimationScope<Any?, AnimationVector>
                // The delta is measured from lastValue, which only moves when a delta that is not
                // low gets applied, so tiny steps add up across frames until they pass the
                // threshold.
                val delta = (scope.`value$delegate`.value as Number).toFloat() - lastValue.element
                if (!SizeKt.isLowScrollingDelta(delta)) {
                    // If a large part of the delta is left unconsumed, the animation stops at once
                    // and shouldStop is not consulted.
                    if (!SizeKt.isLowScrollingDelta(delta - writer.dispatchMouseWheelScroll(nestedScrollScope, delta))) {
                        scope.cancelAnimation()
                        return Unit
                    }
                    lastValue.element += delta
                }
                // Checks the accumulated value on every frame that is not cancelled, including
                // frames whose delta was skipped as low.
                if (shouldStop.invoke(lastValue.element) as Boolean) {
                    scope.cancelAnimation()
                }
                return Unit
            }
            // Adds up the main-axis sizes of all placeables in one prefetched item; a missing
            // precompose handle gives a count of 0 and a sum of 0.
            4 -> {
                val sizes = `f$0` as MutableList<Int>?
                val ref = `f$1` as Ref.IntRef
                val items = `f$2` as List<*>
                val result = `f$3` as LazyGridMeasureResult
                val handleAndRequest = arg as PrefetchHandleProvider.HandleAndRequestImpl
                val precomposeHandle = handleAndRequest.precomposeHandle
                val placeablesCount = precomposeHandle?.placeablesCount ?: 0
                var mainAxisSize = 0
                for (index in 0 until placeablesCount) {
                    val orientation = result.orientation
                    val slotHandle = handleAndRequest.precomposeHandle
                    // Packed size: height in the low 32 bits, width in the high 32 bits.
                    mainAxisSize += (if (orientation == Orientation.Vertical)
                        (slotHandle?.getSize_YEO4UFw(index) ?: 0L) and 0xffffffffL
                    else
                        (slotHandle?.getSize_YEO4UFw(index) ?: 0L) shr 32).toInt()
                }
                sizes?.add(mainAxisSize)
                // The counter moves up by one per item until it equals the item count and does not
                // advance further.
                if (ref.element != items.size) {
                    ref.element++
                }
                return Unit
            }
            5 -> {
                val scope = `f$0` as CoroutineScope
                val loadingState = `f$1` as MutableState<Boolean>
                val repository = `f$2` as TmdbRepository
                val resultState = `f$3` as MutableState<*>
                val candidate = arg as TmdbCandidate
                // The loading flag is set before the launch, so it is already true when the
                // background work starts on the IO dispatcher.
                loadingState.value = true
                DelayKt.`launch$default`(
                    scope,
                    DefaultIoScheduler.INSTANCE,
                    `FlowKt__ShareKt$launchSharing$1`(repository, candidate, loadingState, resultState, null, 8),
                    2
                )
                return Unit
            }
            6 -> {
                val onFocusChanged = `f$0` as ((Boolean) -> Unit)?
                val item = `f$1` as MediaItem
                val onFocused = `f$2` as (() -> Unit)?
                val focusedState = `f$3` as MutableState<*>
                // Calls onFocusChanged on every focus change; logging and onFocused happen only
                // when focus is gained.
                val focusState = arg as FocusStateImpl
                `FileSystem$$ExternalSyntheticOutline2`.m(focusState, focusedState)
                if (onFocusChanged != null) {
                    onFocusChanged.invoke(focusState.isFocused)
                }
                if (focusState.isFocused) {
                    Log.i(
                        "TVAPP_DETAIL_FOCUS",
                        "FOCUS_CHANGE control=HERO_PLAY itemId=" + item.id + " title=" + item.title + " focused=true"
                    )
                    if (onFocused != null) {
                        onFocused.invoke()
                    }
                }
                return Unit
            }
            7 -> {
                val onAction = `f$0` as ((String) -> Unit)?
                val onInfoClick = `f$1` as ((MediaItem) -> Unit)?
                val onItemClick = `f$2` as (MediaItem) -> Unit
                val focusOriginState = `f$3` as MutableState<NavigationFocusOrigin>
                val item = arg as MediaItem
                // The focus origin is set before either callback runs, so both can read HERO_INFO.
                // The info handler is preferred, and the item click is the fallback when it is
                // null.
                focusOriginState.value = NavigationFocusOrigin.HERO_INFO
                if (onAction != null) {
                    onAction.invoke("HERO_INFO")
                }
                if (onInfoClick != null) {
                    onInfoClick.invoke(item)
                } else {
                    onItemClick.invoke(item)
                }
                return Unit
            }
            8 -> {
                val onFocusChanged = `f$0` as ((Boolean) -> Unit)?
                val entity = `f$1` as WatchProgressEntity
                val onFocused = `f$2` as (() -> Unit)?
                val focusedState = `f$3` as MutableState<*>
                // Same flow as the hero focus handler, with extra metrics kept for the
                // continue-watching card.
                val focusState = arg as FocusStateImpl
                `FileSystem$$ExternalSyntheticOutline2`.m(focusState, focusedState)
                if (onFocusChanged != null) {
                    onFocusChanged.invoke(focusState.isFocused)
                }
                if (focusState.isFocused) {
                    Log.i(
                        "TVAPP_DETAIL_FOCUS",
                        "FOCUS_CHANGE control=CONTINUE_CARD row=CONTINUE_WATCHING itemId=" + entity.mediaId +
                            " title=" + entity.title + " focused=true"
                    )
                    val mediaId = entity.mediaId
                    // Metrics change only when tracking is enabled. Key-to-focus time is now minus
                    // the last key-down time, or 0 if no key-down has been recorded. Example: a
                    // key-down at 5000 and focus at 5120 give 120.
                    if (MenuMetricsTracker.isEnabled) {
                        val uptimeMillis = SystemClock.uptimeMillis()
                        MenuMetricsTracker.currentFocusedItemId = mediaId
                        MenuMetricsTracker.lastFocusTime = uptimeMillis
                        MenuMetricsTracker.lastKeyToFocus = if (MenuMetricsTracker.lastKeyDownTime > 0L)
                            uptimeMillis - MenuMetricsTracker.lastKeyDownTime
                        else
                            0L
                    }
                    if (onFocused != null) {
                        onFocused.invoke()
                    }
                }
                return Unit
            }
            9 -> {
                val tab = `f$0` as XuperNavTab
                val onFocused = `f$1` as () -> Unit
                val onUnfocused = `f$2` as () -> Unit
                val focusedState = `f$3` as MutableState<Boolean>
                val focusState = arg as FocusStateImpl
                // Logs every change, whether focus is gained or lost, and calls exactly one of the
                // two callbacks.
                focusedState.value = focusState.isFocused
                Log.i(
                    "TVAPP_DETAIL_FOCUS",
                    "FOCUS_CHANGE control=SIDEBAR_TAB tab=" + tab.name + " isFocused=" + focusState.isFocused +
                        " hasFocus=" + focusState.hasFocus
                )
                if (focusState.isFocused) {
                    onFocused.invoke()
                } else {
                    onUnfocused.invoke()
                }
                return Unit
            }
            10 -> {
                // Sets a fixed focus target for each of the four directions on the focus
                // properties.
                val left = `f$0` as FocusRequester
                val right = `f$1` as FocusRequester
                val up = `f$2` as FocusRequester
                val down = `f$3` as FocusRequester
                val properties = arg as FocusProperties
                properties.left = left
                properties.right = right
                properties.up = up
                properties.down = down
                return Unit
            }
            else -> {
                // Any id other than 0 to 10 lands here: the poster is logged, stored, reported to
                // the optional callback and then confirmed with a toast.
                val screen = `f$0` as String
                val onPosterChanged = `f$1` as ((String) -> Unit)?
                val context = `f$2` as Context
                val posterState = `f$3` as MutableState<String>
                val poster = arg as String
                Log.i("TVAPP_DETAIL_FOCUS", "DIALOG_EVENT screen=" + screen + " dialog=POSTER state=APPLIED")
                posterState.value = poster
                if (onPosterChanged != null) {
                    onPosterChanged.invoke(poster)
                }
                Toast.makeText(context, "\ud83d\uddbc\ufe0f Car\u00e1tula actualizada", 0).show()
                return Unit
            }
        }
    }
}
