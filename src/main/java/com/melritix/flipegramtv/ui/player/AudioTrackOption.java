package com.melritix.flipegramtv.ui.player;

import androidx.collection.ObjectListKt$$ExternalSyntheticOutline0;
import androidx.media3.common.Tracks;

/**
 * trackIndex selects a track inside trackGroup. isSelected is part of equality, so the same track
 * compares unequal before and after it is selected.
 */
public final class AudioTrackOption {
    public final boolean isSelected;
    public final String label;
    public final Tracks.Group trackGroup;
    public final int trackIndex;

    public AudioTrackOption(Tracks.Group trackGroup, int trackIndex, String label, boolean isSelected) {
        this.trackGroup = trackGroup;
        this.trackIndex = trackIndex;
        this.label = label;
        this.isSelected = isSelected;
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioTrackOption)) {
            return false;
        }
        AudioTrackOption audioTrackOption = (AudioTrackOption) o;
        // trackGroup and label must be non-null, because equals and hashCode dereference them
        // without checks.
        return this.trackGroup.equals(audioTrackOption.trackGroup) && this.trackIndex == audioTrackOption.trackIndex && this.label.equals(audioTrackOption.label) && this.isSelected == audioTrackOption.isSelected;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.isSelected) + ObjectListKt$$ExternalSyntheticOutline0.m(ObjectListKt$$ExternalSyntheticOutline0.m(this.trackIndex, this.trackGroup.hashCode() * 31, 31), 31, this.label);
    }

    public final String toString() {
        return "AudioTrackOption(trackGroup=" + this.trackGroup + ", trackIndex=" + this.trackIndex + ", label=" + this.label + ", isSelected=" + this.isSelected + ")";
    }
}
