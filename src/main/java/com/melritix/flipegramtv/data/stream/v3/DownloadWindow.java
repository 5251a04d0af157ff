package com.melritix.flipegramtv.data.stream.v3;

import kotlin.ranges.RangesKt;

/**
 * La "ventana de descarga": un segmento contiguo de la parte que se descarga de una
 * sola vez. Aquí se decide si una posición está dentro de la ventana o si hay que
 * arrancar una nueva descarga.
 */
public final class DownloadWindow {
    public static final int $stable = 0;

    /** Margen hacia adelante tolerado tras el final de la ventana. */
    public static final long FORWARD_SLACK_BYTES = 4L * 1024L * 1024L;

    public static final DownloadWindow INSTANCE = new DownloadWindow();

    private DownloadWindow() {}

    /** Disponibilidad real en un offset: hasta dónde está contiguo el segmento ventana. */
    public static long availableAt(
        long position,
        long totalSize,
        long windowStart,
        long windowBytes,
        boolean downloadEntireFromSeek
    ) {
        // The window is half-open, [windowStart, windowStart + windowBytes). For example, start
        // 100 and 50 bytes give 30 at position 120 and 0 at position 150.
        if (position < 0) return 0;
        // In whole-download mode, everything up to totalSize counts as available, and the window
        // is ignored.
        if (downloadEntireFromSeek) {
            long remaining = totalSize - position;
            return remaining < 0 ? 0 : remaining;
        }
        long end = windowStart + windowBytes;
        if (position < windowStart || position >= end) return 0;
        return end - position;
    }

    /** ¿El seek (o el cursor) queda lejos de la ventana actual y hay que re-descargar? */
    public static boolean needsRestart(
        long position,
        long windowStart,
        long windowBytes,
        boolean downloadEntireFromSeek,
        boolean done
    ) {
        // A finished download never restarts, wherever the position is.
        if (done) return false;
        if (position < windowStart) return true; // seek atrás: siempre reiniciar
        long end = windowStart + windowBytes;
        if (position > end + FORWARD_SLACK_BYTES) return true; // seek lejos: reiniciar
        // Between end and end + slack, this restarts only when not in whole-download mode, so the
        // slack only spares a restart in that mode.
        return !downloadEntireFromSeek && position >= end; // pasamos el final
    }

    /**
     * Cuántos bytes, hacia adelante desde probePosition, se pueden dar por
     * disponibles para un sondeo: committedEnd (acotado entre probePosition y
     * totalSize) más el margen indicado, sin pasar de totalSize.
     */
    public static long probeReady(
        long probePosition,
        long totalSize,
        long committedEnd,
        long forwardSlackBytes
    ) {
        // For example, probe 100, total 1000, committed 50 and slack 200: committed is raised to
        // 100, plus 200 gives 300, and the result is 300 - 100 = 200.
        return Math.min(totalSize, RangesKt.coerceIn(committedEnd, probePosition, totalSize) + forwardSlackBytes) - probePosition;
    }
}
