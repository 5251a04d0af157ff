/*
 * Feeds values from an upstream flow into a shared state flow, timed by a sharing strategy.
 * Eagerly collects at once, and Lazily waits for the first subscriber and then never stops. Any
 * other strategy turns the state flow's own subscription count into commands, and each distinct
 * command restarts the collection.
 */
package kotlinx.coroutines.flow

import kotlinx.coroutines.CoroutineScope

private class LaunchSharingCoroutine<T>(
    private val started: SharingStarted,
    private val upstream: Flow<T>,
    private val shared: StateFlowImpl<T>,
    private val initialValue: T
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        when {
            started == SharingStarted.Eagerly -> {
                // collect the upstream eagerly
                upstream.collect(shared)
            }
            started == SharingStarted.Lazily -> {
                // start upstream flow only when the sharing subscriptions count > 0
                shared.subscriptionCount.first { it > 0 }
                // Once started, this collection is never stopped by later drops in the subscriber
                // count.
                upstream.collect(shared)
            }
            else -> {
                started.command(shared.subscriptionCount) // start/stop strategy
                    .distinctUntilChanged() // only changes in command have effect
                    .collectLatest { // cancel previous job on change
                        if (it == SharingCommand.START) {
                            upstream.collect(shared)
                        }
                        // When the initial value is the NO_VALUE marker, the state flow cannot be
                        // reset, so this throws and ends the sharing.
                        if (it == SharingCommand.STOP_AND_RESET_REPLAY_CACHE) {
                            // a state flow has no replay cache to reset without an initial value
                            if (initialValue === NO_VALUE) {
                                throw UnsupportedOperationException("MutableStateFlow.resetReplayCache is not supported")
                            }
                            shared.tryEmit(initialValue) // resets to initial value
                        }
                    }
            }
        }.let { } // discards result of any other computations
}
