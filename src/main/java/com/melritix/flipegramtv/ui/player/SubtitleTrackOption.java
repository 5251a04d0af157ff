package com.melritix.flipegramtv.ui.player;

import androidx.collection.ObjectListKt$$ExternalSyntheticOutline0;
import androidx.media3.common.Tracks;

/**
 * trackIndex selects a track inside trackGroup. isSelected is part of equality, so one track
 * compares unequal before and after being selected.
 */
public final class SubtitleTrackOption {
    public final boolean isSelected;
    public final String label;
    public final Tracks.Group trackGroup;
    public final int trackIndex;

    public SubtitleTrackOption(Tracks.Group trackGroup, int trackIndex, String label, boolean isSelected) {
        this.trackGroup = trackGroup;
        this.trackIndex = trackIndex;
        this.label = label;
        this.isSelected = isSelected;
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SubtitleTrackOption)) {
            return false;
        }
        SubtitleTrackOption subtitleTrackOption = (SubtitleTrackOption) o;
        // trackGroup and label must be non-null. equals and hashCode dereference both without
        // checks.
        return this.trackGroup.equals(subtitleTrackOption.trackGroup) && this.trackIndex == subtitleTrackOption.trackIndex && this.label.equals(subtitleTrackOption.label) && this.isSelected == subtitleTrackOption.isSelected;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.isSelected) + ObjectListKt$$ExternalSyntheticOutline0.m(ObjectListKt$$ExternalSyntheticOutline0.m(this.trackIndex, this.trackGroup.hashCode() * 31, 31), 31, this.label);
    }

    public final String toString() {
        return "SubtitleTrackOption(trackGroup=" + this.trackGroup + ", trackIndex=" + this.trackIndex + ", label=" + this.label + ", isSelected=" + this.isSelected + ")";
    }
}
