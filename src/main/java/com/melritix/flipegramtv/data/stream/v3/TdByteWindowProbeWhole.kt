package com.melritix.flipegramtv.data.stream.v3

import kotlin.jvm.internal.Ref

// Runs probeAt's ask step for the range starting at [start] and ending at the shared [end].
private suspend fun TdByteWindow.probeAtWhole(
    start: Long,
    end: Ref.LongRef,
    ask: suspend (TdByteWindow, Long, Ref.LongRef) -> Unit,
) {
    // end is a shared mutable ref, so any value ask writes into it reaches the caller.
    ask(this, start, end)
}
