/*
 * Polls the ExoPlayer every 500 ms until its coroutine is cancelled, and writes the buffer-ahead
 * seconds into Compose state that the UI reads. For V3 streams it also builds a metrics line. The
 * download speed in that line is only read from v3DownloadSpeedMb and never written here, so its
 * value comes from elsewhere. On every tenth tick while playing, it also logs position, buffer,
 * heap and free disk.
 */
package com.melritix.flipegramtv.ui.player.v2

import android.content.Context
import android.os.StatFs
import android.util.Log

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import kotlin.coroutines.coroutineContext

// Heartbeat de diagnóstico do stream: loga buffer/heap/disco pro logcat (tag DIAG_STREAM_V2).
// Lê o ExoPlayer e atualiza os State de métricas: ⚡ V3 Multiparte (effectiveVideoUrl tdjoin://)
// vs ⚡ V3 Native, e o indicador de velocidade MB/s.
suspend fun runStreamHeartbeat(
    exoPlayer: ExoPlayer,
    isV3Stream: Boolean,
    effectiveVideoUrl: String,
    context: Context,
    bufferAheadSec: MutableLongState,
    v3DownloadSpeedMb: MutableFloatState,
    v2MetricsText: MutableState<String>,
    isPlayingState: MutableState<Boolean>
) {
    var heartbeatCount = 0
    while (coroutineContext.isActive) {
        delay(500L)
        val buffered = exoPlayer.bufferedPosition
        val currentPos = exoPlayer.currentPosition
        // Integer division truncates: buffered 12,800 ms at position 10,000 ms gives 2 s. A buffer
        // behind the position, such as -1,500 ms, gives -1 and clamps to 0.
        bufferAheadSec.longValue = Math.max(0L, (buffered - currentPos) / 1000)

        if (isV3Stream) {
            val engineLabel = if (effectiveVideoUrl.startsWith("tdjoin://")) "⚡ V3 Multiparte" else "⚡ V3 Native"
            // Locale.US keeps a dot separator, so 3.46 shows as "3.5" whatever the device locale.
            val speedStr = String.format(Locale.US, "%.1f", v3DownloadSpeedMb.floatValue)
            val bufferStr = bufferAheadSec.longValue
            v2MetricsText.value = "$engineLabel | $speedStr MB/s | ahead: ${bufferStr}s"
        }

        // Heartbeat diagnóstico a cada 5s (10 * 500ms) com memória, disco livre e estado de buffer
        heartbeatCount++
        if (heartbeatCount >= 10 && isPlayingState.value) {
            heartbeatCount = 0
            val posMs = exoPlayer.currentPosition
            val bufMs = exoPlayer.bufferedPosition
            val aheadMs = bufMs - posMs
            val rt = Runtime.getRuntime()
            val heapMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)
            val maxMb = rt.maxMemory() / (1024 * 1024)
            // Falls back to -1 MB when the files directory cannot be statted.
            val freeDiskMb = try {
                val stat = StatFs(context.filesDir.absolutePath)
                stat.availableBytes / (1024 * 1024)
            } catch (e: Exception) {
                -1L
            }
            Log.i(
                "DIAG_STREAM_V2",
                buildString {
                    append("[STREAM_HEARTBEAT] pos=").append(posMs / 1000).append("s")
                    append(" buf=").append(bufMs / 1000).append("s")
                    append(" (ahead: ").append(aheadMs / 1000).append("s / ").append(aheadMs).append("ms)")
                    append(" | Heap: ").append(heapMb).append("MB/").append(maxMb).append("MB")
                    append(" | FreeDisk: ").append(freeDiskMb).append("MB")
                }
            )
        }
        if (!coroutineContext.isActive) break
    }
}
