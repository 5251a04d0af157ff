/*
 * Writes info-level log lines under one fixed tag. Each line is prefixed with a sequence id and
 * SystemClock.elapsedRealtimeNanos(), so events from one sequence can be grouped and ordered.
 */
package com.melritix.flipegramtv.ui.home;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class DpadStressDiagnostics {
    public static final AtomicInteger sequenceCounter = new AtomicInteger(0);
    public static volatile int activeSequenceId;

    public static void log(int sequenceId, String tag, String message) {
        // A zero or negative id falls back to the shared activeSequenceId. For example, log(0,
        // "A", "b") with activeSequenceId 7 prints "[7 | …ns] A: b".
        if (sequenceId <= 0) {
            sequenceId = activeSequenceId;
        }
        Log.i("TEVEFLIPE_DPAD_STRESS", "[" + sequenceId + " | " + SystemClock.elapsedRealtimeNanos() + "ns] " + tag + ": " + message);
    }
}
