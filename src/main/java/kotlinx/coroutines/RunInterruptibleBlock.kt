/*
 * Private extension helpers that wrap coroutine, lifecycle, Room and screen callbacks. The cursor
 * animation helper swaps a job through an atomic slot so at most one published job holds it. The
 * blocking helpers bridge a suspend or plain block to the calling thread: one keeps waiting after
 * thread interrupts, and the other turns an interrupt into a cancellation error. The remaining
 * helpers act only on a set condition: a given screen, a signed-in state, a set flag, a known tab
 * or a blank poster.
 */
package kotlinx.coroutines

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.`AndroidPopup_androidKt$Popup$5$1`
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScopeImpl
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.`GapWorker$1`
import androidx.room.coroutines.PooledConnectionImpl
import androidx.room.coroutines.RawConnectionAccessor
import androidx.sqlite.SQLiteConnection
import com.melritix.flipegramtv.AppScreen
import com.melritix.flipegramtv.MainActivity
import com.melritix.flipegramtv.MainViewModel
import com.melritix.flipegramtv.MainViewModel.ComputeInputs
import com.melritix.flipegramtv.`MainViewModel$logout$1$2`
import com.melritix.flipegramtv.NewChannelAnnouncement
import com.melritix.flipegramtv.data.catalog.CatalogCache
import com.melritix.flipegramtv.data.model.HomeFeedState
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.stream.v3.catalog.TeVeMultipartGrouper
import com.melritix.flipegramtv.data.telegram.TelegramAuthState
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import com.melritix.flipegramtv.data.telemetry.UserProfile
import com.melritix.flipegramtv.ui.home.DpadStressDiagnostics
import com.melritix.flipegramtv.ui.home.XuperNavTab
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlin.coroutines.ContinuationInterceptor

private fun CoroutineScope.launchCursorAnimation(state: CursorAnimationState): Boolean {
    // Clearing the slot first means the compare-and-set below succeeds only if no other caller
    // installs a job while this one launches; the old job is handed to the new block.
    val previousJob = state.animationJob.getAndSet(null)
    val animationJob = state.animationJob
    val job = launch(
        block = `AndroidPopup_androidKt$Popup$5$1`(previousJob, state, null, 12) as suspend CoroutineScope.() -> Unit
    )
    // Publish the new job unless another one was installed in the meantime.
    while (true) {
        if (animationJob.compareAndSet(null, job)) {
            return true
        }
        if (animationJob.get() != null) {
            return false
        }
    }
}

/**
 * Lifecycle states are ordered DESTROYED < INITIALIZED < CREATED, so only a destroyed lifecycle
 * cancels the scope instead of adding the observer.
 */
private fun CoroutineScope.registerLifecycleObserver(scopeImpl: LifecycleCoroutineScopeImpl) {
    val lifecycle = scopeImpl.lifecycle
    if (lifecycle.currentState >= Lifecycle.State.INITIALIZED) {
        lifecycle.addObserver(scopeImpl)
    } else {
        coroutineContext.cancel(null)
    }
}

private fun <T> CoroutineScope.runBlockingOnDispatcher(block: suspend CoroutineScope.() -> T): T {
    val dispatcher = coroutineContext[ContinuationInterceptor] as CoroutineDispatcher
    val currentBlock: suspend CoroutineScope.() -> T = block
    val future = CompletableDeferred<T>()
    // UNDISPATCHED runs the block on this thread up to its first suspension, so a block that never
    // suspends has already filled the future before the loop is checked.
    GlobalScope.launch(context = dispatcher, start = CoroutineStart.UNDISPATCHED) {
        try {
            future.complete(currentBlock())
        } catch (e: Throwable) {
            future.completeExceptionally(e)
        }
    }
    while (!future.isCompleted) {
        try {
            return runBlocking(dispatcher) {
                future.await()
            }
        } catch (e: InterruptedException) {
            // Interrupted while waiting; keep waiting until the result is ready.
        }
    }
    // Reached once the future is complete; it returns the stored value or rethrows the stored
    // exception.
    return future.getCompleted()
}

private fun <R> PooledConnectionImpl.TransactionImpl.runOnRawConnection(block: (SQLiteConnection) -> R): R =
    block((this as RawConnectionAccessor).rawConnection)

private fun <T> CoroutineScope.runBlockWithInterrupt(block: () -> T): T {
    val coroutineContext = coroutineContext
    return try {
        val threadState = ThreadState()
        // The handler is registered with the flag set to true, so it runs when the job starts
        // cancelling rather than only when the job completes.
        threadState.cancelHandle = coroutineContext.job.invokeOnCompletion(true, threadState)
        // 0 = working, 2 = interrupt pending, 3 = interrupted
        while (true) {
            when (val state = threadState._state.value) {
                0 -> if (threadState._state.compareAndSet(state, 0)) break
                2, 3 -> break
                else -> threadState.invalidState(state)
            }
        }
        try {
            block()
        } finally {
            // Runs whether the block returns or throws, so interrupt state set by cancellation
            // does not outlive this call.
            threadState.clearInterrupt()
        }
    } catch (e: InterruptedException) {
        // An InterruptedException from registration, the wait loop or the block leaves as a
        // java.util.concurrent CancellationException carrying the original as its cause.
        throw CancellationException("Blocking call was interrupted due to parent cancellation").initCause(e)
    }
}

private fun AppScreen.logoutNavigate(mainActivity: MainActivity) {
    // Any other screen does nothing; on CATALOG_HOME the logout work runs on Dispatchers.IO inside
    // the view model's scope.
    if (this == AppScreen.CATALOG_HOME) {
        val model = mainActivity.viewModel
        model.viewModelScope.launch(
            Dispatchers.IO,
            block = `MainViewModel$logout$1$2`(model, null, 7) as suspend CoroutineScope.() -> Unit
        )
    }
}

private fun MainViewModel.selectSeriesItem(series: MediaItem) {
    selectSeries(series)
}

/**
 * Being inline, the block runs in the caller's frame, and only when the state is Authenticated.
 */
private inline fun TelegramAuthState.runIfAuthenticated(block: () -> Unit) {
    if (this is TelegramAuthState.Authenticated) {
        block()
    }
}

/**
 * A null callback makes this a no-op; otherwise the callback gets the enum constant's name.
 */
private fun notifySelectedTab(onTabSelected: ((String) -> Unit)?, selectedTab: MutableState<XuperNavTab>) {
    onTabSelected?.invoke(selectedTab.value.name)
}

/**
 * The flag is only ever cleared here, never set; a false state leaves it untouched.
 */
private fun State<Boolean>.resetFlagWhenSet(flag: MutableState<Boolean>) {
    if (value) {
        flag.value = false
    }
}

private fun logContentPrepare(safeTab: XuperNavTab, onContentPrepare: ((String) -> Unit)?) {
    // Content sections keyed by the tab's position in XuperNavTab.
    val prepareSection = when (safeTab.ordinal) {
        2 -> "movies"
        3 -> "sagas"
        4 -> "series"
        5 -> "concerts"
        6 -> "kids"
        7 -> "anime"
        8 -> "personal_videos"
        9 -> "personal_collections"
        else -> null
    }
    // For example, ordinal 4 gives "series" and is logged even when the callback is null; ordinals
    // 0, 1 and above 9 give null, so nothing is logged or called.
    prepareSection?.let { currentSectionKey ->
        DpadStressDiagnostics.log(0, "CONTENT_PREPARE_START", "section=$currentSectionKey tab=${safeTab.name}")
        onContentPrepare?.invoke(currentSectionKey)
    }
}

private fun List<MediaItem>.notifyBlankPosters(onMissingPosters: ((List<MediaItem>) -> Unit)?) {
    // isBlank also matches whitespace-only URLs. With 15 blank posters, only the first 12 in list
    // order are passed on, and with none the callback is skipped.
    filter { item: MediaItem -> item.posterUrl.isBlank() }
        .take(12)
        .takeIf { it.isNotEmpty() }
        ?.let { currentTargets: List<MediaItem> ->
            onMissingPosters?.invoke(currentTargets)
        }
}
