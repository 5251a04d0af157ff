package com.melritix.flipegramtv.ui.player

import androidx.media3.common.Tracks

/**
 * trackIndex selects a track inside trackGroup. isSelected is part of equality, so one track
 * compares unequal before and after being selected.
 */
data class SubtitleTrackOption(
    val trackGroup: Tracks.Group,
    val trackIndex: Int,
    val label: String,
    val isSelected: Boolean
)
