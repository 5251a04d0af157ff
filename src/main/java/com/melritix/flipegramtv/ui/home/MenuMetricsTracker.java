/*
 * Holds global, static timing state for menu focus. Callers set the key-down time, focus time,
 * key-to-focus time and focused item id. A Choreographer frame callback counts slow frames while
 * tracking is on. recordRender then logs key-to-focus, focus-to-render and key-to-render times
 * once for each focus, when the focused item renders.
 */
package com.melritix.flipegramtv.ui.home;

import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;

public abstract class MenuMetricsTracker {
    public static boolean isFrameCallbackRegistered;
    public static volatile String currentFocusedItemId;
    public static volatile boolean isEnabled;
    public static volatile int jankFrameCounter;
    public static volatile long lastFocusTime;
    public static volatile long lastKeyDownTime;
    public static long lastFrameTimeNanos;
    public static volatile long lastKeyToFocus;

    // Counts frames that took 32 ms or longer and re-posts itself while tracking is active
    public static final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public final void doFrame(long frameTimeNanos) {
            long previousFrameTimeNanos = MenuMetricsTracker.lastFrameTimeNanos;
            // A gap of 32 ms or more counts as one jank frame; for example, 16,000,000 ns to
            // 50,000,000 ns is 34 ms. No count is made while there is no previous frame time.
            if (previousFrameTimeNanos > 0 && (frameTimeNanos - previousFrameTimeNanos) / 1000000L >= 32) {
                MenuMetricsTracker.jankFrameCounter++;
            }
            MenuMetricsTracker.lastFrameTimeNanos = frameTimeNanos;
            // Re-posting stops as soon as either flag is false, so the callback ends itself after
            // running one more frame.
            if (MenuMetricsTracker.isFrameCallbackRegistered && MenuMetricsTracker.isEnabled) {
                Choreographer.getInstance().postFrameCallback(this);
            }
        }
    };

    public static void recordRender(String str) {
        // The argument must be non-null. Only the currently focused id logs, and only while a
        // focus time is pending.
        if (!isEnabled || !str.equals(currentFocusedItemId) || lastFocusTime <= 0) {
            return;
        }
        long uptimeMillis = SystemClock.uptimeMillis();
        long focusToRender = uptimeMillis - lastFocusTime;
        long keyDownTime = lastKeyDownTime;
        // If no key-down time was recorded, keyToRender falls back to focusToRender.
        Log.d("MenuMetric", "[MenuMetric] keyToFocus=" + lastKeyToFocus + "ms" + " focusToRender=" + focusToRender + "ms" + " keyToRender=" + (keyDownTime > 0 ? uptimeMillis - keyDownTime : focusToRender) + "ms jankFrames=" + jankFrameCounter + " visibleItems=1" + " item='" + str + "'");
        // Zeroing the focus time makes logging one-shot. Later renders of the same item log
        // nothing until a new focus time is set.
        lastFocusTime = 0;
    }
}
