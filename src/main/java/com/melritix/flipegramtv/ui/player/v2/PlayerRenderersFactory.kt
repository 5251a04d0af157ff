/*
 * Builds the audio renderer list and the audio sink for the player. The capped MediaCodec audio
 * renderer is always added. An FFmpeg audio renderer is added by reflection when extensions are
 * enabled and the class can be loaded. The sink uses a wrapped default AudioTrack buffer size
 * provider.
 */
package com.melritix.flipegramtv.ui.player.v2

import android.util.Log

import androidx.media3.common.util.UnstableApi

@androidx.annotation.OptIn(UnstableApi::class)
internal class PlayerRenderersFactory(
    context: android.content.Context
) : androidx.media3.exoplayer.DefaultRenderersFactory(context) {

    override fun buildAudioRenderers(
        context: android.content.Context,
        extensionRendererMode: Int,
        mediaCodecSelector: androidx.media3.exoplayer.mediacodec.MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: androidx.media3.exoplayer.audio.AudioSink,
        eventHandler: android.os.Handler,
        eventListener: androidx.media3.exoplayer.audio.AudioRendererEventListener,
        out: java.util.ArrayList<androidx.media3.exoplayer.Renderer>
    ) {
        // codecAdapterFactory is the adapter factory inherited from DefaultRenderersFactory.
        val co = com.melritix.flipegramtv.ui.player.v2.CappedMediaCodecAudioRenderer(
            context,
            codecAdapterFactory,
            mediaCodecSelector,
            enableDecoderFallback,
            eventHandler,
            eventListener,
            audioSink
        )
        out.add(co)

        if (extensionRendererMode != EXTENSION_RENDERER_MODE_OFF) {
            // out.size - 1 is the slot of the renderer just added, so PREFER inserts FFmpeg ahead
            // of it and ON appends it after; with a list that was empty, that is index 0 versus 1.
            // The player tries renderers in list order.
            val extIndex = if (extensionRendererMode == EXTENSION_RENDERER_MODE_PREFER) out.size - 1 else out.size
            try {
                // Loaded by name, so the build needs no compile-time dependency on the FFmpeg
                // extension.
                val ctor = Class.forName("androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer")
                    .getConstructor(
                        android.os.Handler::class.java,
                        androidx.media3.exoplayer.audio.AudioRendererEventListener::class.java,
                        androidx.media3.exoplayer.audio.AudioSink::class.java
                    )
                val renderer = ctor.newInstance(eventHandler, eventListener, audioSink) as androidx.media3.exoplayer.Renderer
                out.add(extIndex, renderer)
                Log.i("VideoPlayerScreenV2", "FfmpegAudioRenderer cargado exitosamente en índice $extIndex")
            } catch (e: ClassNotFoundException) {
                Log.w("VideoPlayerScreenV2", "FfmpegAudioRenderer no presente en el classpath")
            } catch (error: Throwable) {
                Log.e("VideoPlayerScreenV2", "No se pudo instanciar FfmpegAudioRenderer: ${error.message}")
            }
        }
    }

    override fun buildAudioSink(
        context: android.content.Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean
    ): androidx.media3.exoplayer.audio.AudioSink {
        // Only the buffer size provider is customised; the flag parameters are not passed to the
        // builder.
        return androidx.media3.exoplayer.audio.DefaultAudioSink.Builder(context)
            .setAudioTrackBufferSizeProvider(
                com.melritix.flipegramtv.data.stream.v3.PassthroughBufferCap(
                    java.util.Objects.requireNonNull(androidx.media3.exoplayer.audio.DefaultAudioSink.AudioTrackBufferSizeProvider.DEFAULT)
                )
            )
            .build()
    }
}
