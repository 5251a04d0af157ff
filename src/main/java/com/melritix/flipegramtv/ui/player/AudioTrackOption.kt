package com.melritix.flipegramtv.ui.player

import androidx.media3.common.Tracks

/**
 * trackIndex selects a track inside trackGroup. isSelected is part of equality, so the same track
 * compares unequal before and after it is selected.
 */
data class AudioTrackOption(
    val trackGroup: Tracks.Group,
    val trackIndex: Int,
    val label: String,
    val isSelected: Boolean
)
