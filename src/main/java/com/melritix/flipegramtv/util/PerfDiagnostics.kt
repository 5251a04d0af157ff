package com.melritix.flipegramtv.util

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Choreographer
import java.util.concurrent.atomic.AtomicInteger

/**
 * Instrumentación de diagnóstico de rendimiento.
 *
 * - Master switch: [isEnabled] se lee de la SharedPreference "pref_enable_perf_logs"
 *   de "teveflipe_prefs" (debe ser explícitamente true). Default: false.
 *
 * Etiquetas de log:
 *   PERF_SLOW_FRAME  — frame que tardó >32ms
 *   PERF_BLOCK       — bloque de código registrado con [logBlock]
 */
object PerfDiagnostics {

    const val TAG = "PERF_DIAG"

    /** Master switch: true SOLO si la SharedPreference pref_enable_perf_logs == true */
    @Volatile
    var isEnabled: Boolean = false
        private set

    @Volatile
    private var isInitialized = false

    // ── Contadores de recomposición ─────────────────────────────────────────
    val rootRecompCount = AtomicInteger(0)
    val contentRecompCount = AtomicInteger(0)
    val sidebarRecompCount = AtomicInteger(0)

    /**
     * Inicializar el sistema de perf logs.
     * Lee SharedPreference "pref_enable_perf_logs" (Boolean default FALSE).
     * Si es true, arranca el frame monitor y el watchdog de bloqueos.
     * Si es false, todo queda en no-op desde el primer momento.
     */
    fun init(context: Context) {
        // Later calls return here, so the preference is read once and a change to it is not seen
        // again while this object lives.
        if (isInitialized) return
        val prefs = context.getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE)
        isEnabled = prefs.getBoolean("pref_enable_perf_logs", false)
        isInitialized = true

        if (!isEnabled) return // no-op total

        Log.i(TAG, "PerfDiagnostics ACTIVADO (pref_enable_perf_logs = true)")
        startFrameMonitoring()
        startBlockingWatchdog()
    }

    // ── Log de bloques de código ────────────────────────────────────────────
    fun logBlock(n: Int, label: String, ms: Long) {
        if (!isEnabled) return
        Log.i("PERF_BLOCK", "[PERF_BLOCK] name=$label ms=$ms n=$n")
    }

    // ── Monitor de frames ────────────────────────────────────────────────────
    private var frameMonitoringStarted = false

    private fun startFrameMonitoring() {
        if (!isEnabled || frameMonitoringStarted) return
        frameMonitoringStarted = true

        var lastFrameNanos = 0L
        // Choreographer.getInstance() needs a thread with a Looper, so init must run on such a
        // thread, normally the main one.
        val choreographer = Choreographer.getInstance()

        val callback = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                val last = lastFrameNanos
                // The first frame has no earlier timestamp, so it only records one.
                if (last > 0L) {
                    // Integer division truncates: frames 16.6 ms apart give 16, and a 32.9 ms gap
                    // gives 32 and is not logged. A single missed 60 Hz vsync, about 33 ms, is
                    // logged.
                    val dtMs = (frameTimeNanos - last) / 1_000_000L
                    if (dtMs > 32L) {
                        Log.w("PERF_SLOW_FRAME", "Slow frame: ${dtMs}ms")
                    }
                }
                lastFrameNanos = frameTimeNanos
                // Each posted frame callback runs only once, so it must re-post itself to keep
                // monitoring.
                choreographer.postFrameCallback(this)
            }
        }
        choreographer.postFrameCallback(callback)
    }

    // ── Watchdog de bloqueos ─────────────────────────────────────────────────
    private var watchdogStarted = false

    @Suppress("ObjectLiteralToLambda")
    private fun startBlockingWatchdog() {
        if (!isEnabled || watchdogStarted) return
        watchdogStarted = true

        // HandlerThread separado para que el watchdog no sea bloqueado por el main thread
        val watchdogThread = HandlerThread("PerfWatchdogThread")
        watchdogThread.start()
        val watchdogHandler = Handler(watchdogThread.looper)
        val mainHandler = Handler(Looper.getMainLooper())

        val task = object : Runnable {
            override fun run() {
                val postedAt = System.currentTimeMillis()
                mainHandler.post {
                    // This measures how long the main queue took to reach the probe. Stalls
                    // shorter than 200 ms, or between probes, are not seen.
                    val delay = System.currentTimeMillis() - postedAt
                    if (delay > 200) {
                        Log.w("PERF_MAIN_BLOCKED",
                            "[PERF_MAIN_BLOCKED] delay=${delay}ms")
                    }
                }
                // It reschedules whether or not the main thread ran the last probe, so a long
                // stall can queue several probes that all report.
                watchdogHandler.postDelayed(this, 6000)
            }
        }
        watchdogHandler.post(task)
    }
}
