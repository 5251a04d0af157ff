package com.melritix.flipegramtv.data.stream.v3

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.DefaultAudioSink.AudioTrackBufferSizeProvider

/**
 * Caps the audio track buffer size when the sink uses passthrough output.
 * Keeps [minBufferSize] if it is already larger than the cap.
 */
@OptIn(UnstableApi::class)
class PassthroughBufferCap(
    private val delegate: AudioTrackBufferSizeProvider,
) : AudioTrackBufferSizeProvider {
    override fun getBufferSizeInBytes(
        minBufferSize: Int,
        encoding: Int,
        outputMode: Int,
        pcmFrameSize: Int,
        sampleRate: Int,
        bitrate: Int,
        maxAudioTrackPlaybackSpeed: Double,
    ): Int {
        // The delegate sizes the buffer first; the cap can only lower its result.
        val suggested = delegate.getBufferSizeInBytes(
            minBufferSize,
            encoding,
            outputMode,
            pcmFrameSize,
            sampleRate,
            bitrate,
            maxAudioTrackPlaybackSpeed,
        )
        // Output mode 2 is DefaultAudioSink's passthrough mode.
        if (outputMode == 2 && suggested > MAX_PASSTHROUGH_BYTES) {
            // The cap never goes below minBufferSize: a minimum of 2,000,000 with a suggestion of
            // 3,000,000 returns 2,000,000.
            return maxOf(MAX_PASSTHROUGH_BYTES, minBufferSize)
        }
        // Other output modes, and passthrough sizes within the cap, pass through unchanged.
        return suggested
    }

    companion object {
        const val MAX_PASSTHROUGH_BYTES = 1_900_000
    }
}
