package com.melritix.flipegramtv

import android.content.Context
import android.os.SystemClock

import androidx.activity.ComponentActivity
import androidx.activity.viewModels

import coil.Coil

import com.melritix.flipegramtv.data.service.ExternalStreamingService
import com.melritix.flipegramtv.data.stream.v2.LocalStreamingServerV2

class MainActivity : ComponentActivity() {

    internal val viewModel: MainViewModel by viewModels()

    companion object {
        // Process-wide flags read by the shared callbacks. The timestamp uses elapsedRealtime, so
        // wall-clock changes do not affect it.
        var isExternalPlayerActive = false
        var externalLaunchTimestampMs = 0L

        // Order: set the flags, tell the streaming server, start the service, then free caches.
        fun markExternalPlayerLaunched(context: Context, streamUrl: String) {
            isExternalPlayerActive = true
            externalLaunchTimestampMs = SystemClock.elapsedRealtime()

            LocalStreamingServerV2.isExternalPlaybackActive = true

            ExternalStreamingService.start(context, streamUrl)

            // Free image and segment RAM caches before handing off to the external player
            try {
                val imageLoader = Coil.imageLoader(context)
                imageLoader.memoryCache?.clear()

                val streamingServer = TeveFlipeApp.instance.streamingServerV2
                // Only the RAM tier of the segment cache is evicted. A missing server or cache
                // skips this step.
                streamingServer?.segmentCache?.evictRamCacheOnly()

                android.util.Log.i("MainActivity", "markExternalPlayerLaunched: RAM de Coil y L1 de segmentos liberada para reproductor externo.")
            } catch (e: Exception) {
                android.util.Log.e("MainActivity", "Error en limpieza de RAM previa a reproductor externo: ${e.message}")
            }
        }
    }
}
