/*
 * Logs the delay between eight startup milestones of a playback, from the play press (T0) to the
 * first drawn frame (T8), and prints a per-stage breakdown once T8 is reached. All timestamps and
 * flags are static state shared by every caller, and each method is synchronized on the class so
 * marks from different threads do not interleave. markT0 starts a new measurement by calling
 * reset; T1 to T3 are kept only after T0 and only once, while T4 to T8 are kept once until the
 * next reset, whether or not T0 was marked.
 */
package com.melritix.flipegramtv.data.telemetry;

import android.util.Log;

import kotlin.text.StringsKt;

public final class PlaybackStartupProfiler {

    public static final int $stable = 8;

    public static final PlaybackStartupProfiler INSTANCE = new PlaybackStartupProfiler();

    private static final String TAG = "StartupProfiler";

    /**
     * Wall-clock milliseconds for each milestone; 0 means not yet recorded, which every delta
     * below checks before subtracting.
     */
    private static long t0Ms = 0;
    private static long t1Ms = 0;
    private static long t2Ms = 0;
    private static long t3Ms = 0;
    private static long t4Ms = 0;
    private static long t5Ms = 0;
    private static long t6Ms = 0;
    private static long t7Ms = 0;
    private static long t8Ms = 0;

    private static String currentTitle = "";

    /**
     * Gates for T4 to T8: each mark clears its flag, so repeat calls are ignored until reset sets
     * them back to true.
     */
    private static boolean isFirstHttp = true;
    private static boolean isFirstRange = true;
    private static boolean isFirstBytes = true;
    private static boolean isFirstReady = true;
    private static boolean isFirstFrame = true;

    private PlaybackStartupProfiler() {
    }

    /**
     * Reset comes first so leftovers of a previous title cannot leak into this measurement's
     * deltas or summary.
     */
    public static synchronized void markT0(String title) {
        reset();
        t0Ms = System.currentTimeMillis();
        currentTitle = title;
        Log.i(TAG, "⏱️ [T0] Usuario pulsa PLAY para: '" + title + "'");
    }

    public static synchronized void markT1() {
        // Needs T0 and keeps the first value: a second call, or one before any markT0, is ignored.
        if (t0Ms == 0L || t1Ms != 0L) return;
        t1Ms = System.currentTimeMillis();
        Log.i(TAG, "⏱️ [T1] Preparación motor V2 iniciada (+" + (t1Ms - t0Ms) + " ms desde T0)");
    }

    public static synchronized void markT2(String url) {
        if (t0Ms == 0L || t2Ms != 0L) return;
        t2Ms = System.currentTimeMillis();
        // When T1 was never marked the step delta is logged as 0 while the total from T0 still
        // uses the real time, e.g. T0=1000, T2=1450 gives +0 and total +450.
        long deltaFromT1 = t1Ms > 0L ? (t2Ms - t1Ms) : 0L;
        Log.i(TAG, "⏱️ [T2] URL HTTP local generada (+" + deltaFromT1 + " ms desde T1, total: +" + (t2Ms - t0Ms) + " ms) | URL: " + url);
    }

    public static synchronized void markT3() {
        if (t0Ms == 0L || t3Ms != 0L) return;
        t3Ms = System.currentTimeMillis();
        long deltaFromT2 = t2Ms > 0L ? (t3Ms - t2Ms) : 0L;
        Log.i(TAG, "⏱️ [T3] ExoPlayer prepara MediaItem (+" + deltaFromT2 + " ms desde T2, total: +" + (t3Ms - t0Ms) + " ms)");
    }

    public static synchronized void markT4(String range) {
        // Unlike T1 to T3 this does not require T0, so it also fires after a reset with no T0; the
        // total then prints as 0.
        if (!isFirstHttp) return;
        isFirstHttp = false;
        t4Ms = System.currentTimeMillis();
        long deltaFromT3 = t3Ms > 0L ? (t4Ms - t3Ms) : 0L;
        Log.i(TAG, "⏱️ [T4] Primera petición HTTP recibida en servidor (+" + deltaFromT3 + " ms desde T3, total: +" + (t0Ms > 0L ? (t4Ms - t0Ms) : 0L) + " ms) | Range: " + range);
    }

    public static synchronized void markT5(long seconds) {
        if (!isFirstRange) return;
        isFirstRange = false;
        t5Ms = System.currentTimeMillis();
        long deltaFromT4 = t4Ms > 0L ? (t5Ms - t4Ms) : 0L;
        Log.i(TAG, "⏱️ [T5] Primera petición Range enviada a TDLib (+" + deltaFromT4 + " ms desde T4, total: +" + (t0Ms > 0L ? (t5Ms - t0Ms) : 0L) + " ms) | Seg: " + seconds);
    }

    public static synchronized void markT6(int bytes) {
        if (!isFirstBytes) return;
        isFirstBytes = false;
        t6Ms = System.currentTimeMillis();
        long deltaFromT5 = t5Ms > 0L ? (t6Ms - t5Ms) : 0L;
        Log.i(TAG, "⏱️ [T6] Primeros bytes recibidos/entregados (+" + deltaFromT5 + " ms desde T5, total: +" + (t0Ms > 0L ? (t6Ms - t0Ms) : 0L) + " ms) | Bytes: " + bytes);
    }

    public static synchronized void markT7() {
        if (!isFirstReady) return;
        isFirstReady = false;
        t7Ms = System.currentTimeMillis();
        long deltaFromT6 = t6Ms > 0L ? (t7Ms - t6Ms) : 0L;
        Log.i(TAG, "⏱️ [T7] ExoPlayer BUFFERING -> READY (+" + deltaFromT6 + " ms desde T6, total: +" + (t0Ms > 0L ? (t7Ms - t0Ms) : 0L) + " ms)");
    }

    public static synchronized void markT8() {
        if (!isFirstFrame) return;
        isFirstFrame = false;
        t8Ms = System.currentTimeMillis();
        long deltaFromT7 = t7Ms > 0L ? (t8Ms - t7Ms) : 0L;
        long totalMs = t0Ms > 0L ? (t8Ms - t0Ms) : 0L;
        Log.i(TAG, "⏱️ [T8] Primer frame mostrado en pantalla (+" + deltaFromT7 + " ms desde T7, total: +" + totalMs + " ms)");
        // The summary is printed only here, so a playback that never reaches a first frame
        // produces no breakdown.
        logSummary(totalMs);
    }

    /**
     * Returns every timestamp to 0, clears the title and re-arms the T4 to T8 gates; markT0 also
     * calls this.
     */
    public static synchronized void reset() {
        t0Ms = 0;
        t1Ms = 0;
        t2Ms = 0;
        t3Ms = 0;
        t4Ms = 0;
        t5Ms = 0;
        t6Ms = 0;
        t7Ms = 0;
        t8Ms = 0;
        currentTitle = "";
        isFirstHttp = true;
        isFirstRange = true;
        isFirstBytes = true;
        isFirstReady = true;
        isFirstFrame = true;
    }

    private static void logSummary(long totalMs) {
        // Each stage counts only if both ends were recorded, so a skipped mark shows 0 for both
        // stages next to it, e.g. no T5 zeroes T4->T5 and T5->T6.
        long durT0T1 = (t1Ms > 0L && t0Ms > 0L) ? (t1Ms - t0Ms) : 0L;
        long durT1T2 = (t2Ms > 0L && t1Ms > 0L) ? (t2Ms - t1Ms) : 0L;
        long durT2T3 = (t3Ms > 0L && t2Ms > 0L) ? (t3Ms - t2Ms) : 0L;
        long durT3T4 = (t4Ms > 0L && t3Ms > 0L) ? (t4Ms - t3Ms) : 0L;
        long durT4T5 = (t5Ms > 0L && t4Ms > 0L) ? (t5Ms - t4Ms) : 0L;
        long durT5T6 = (t6Ms > 0L && t5Ms > 0L) ? (t6Ms - t5Ms) : 0L;
        long durT6T7 = (t7Ms > 0L && t6Ms > 0L) ? (t7Ms - t6Ms) : 0L;
        long durT7T8 = (t8Ms > 0L && t7Ms > 0L) ? (t8Ms - t7Ms) : 0L;

        String title = currentTitle;
        // Uses the default locale, so 1234 ms prints as "1.23" or "1,23" depending on the device's
        // decimal separator.
        String totalSec = String.format("%.2f", totalMs / 1000.0);

        String log = "\n" +
                "            =======================================================\n" +
                "            📊 DESGLOSE DE TIEMPOS DE ARRANQUE (STARTUP PROFILER):\n" +
                "               Título: '" + title + "'\n" +
                "               TOTAL (T0 -> T8): " + totalMs + " ms (" + totalSec + " s)\n" +
                "               ----------------------------------------------------\n" +
                "               T0 -> T1 (Click -> Preparación V2):           " + durT0T1 + " ms\n" +
                "               T1 -> T2 (Preparación V2 -> URL Servidor):   " + durT1T2 + " ms\n" +
                "               T2 -> T3 (URL Servidor -> ExoPlayer prepare):" + durT2T3 + " ms\n" +
                "               T3 -> T4 (ExoPlayer prepare -> Petición HTTP):" + durT3T4 + " ms\n" +
                "               T4 -> T5 (Petición HTTP -> Range a TDLib):   " + durT4T5 + " ms\n" +
                "               T5 -> T6 (Range TDLib -> Primeros Bytes):    " + durT5T6 + " ms\n" +
                "               T6 -> T7 (Primeros Bytes -> Estado READY):   " + durT6T7 + " ms\n" +
                "               T7 -> T8 (Estado READY -> Primer Frame):     " + durT7T8 + " ms\n" +
                "            =======================================================\n        ";

        // trimIndent drops the leading and trailing blank lines and the common indentation of the
        // block before logging.
        Log.i(TAG, StringsKt.trimIndent(log));
    }
}
