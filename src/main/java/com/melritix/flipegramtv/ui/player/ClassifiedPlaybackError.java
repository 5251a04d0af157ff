package com.melritix.flipegramtv.ui.player;

import androidx.collection.ObjectListKt$$ExternalSyntheticOutline0;

/**
 * Carries a failure's category, the user-facing text, and whether handing the stream to an
 * external player is offered. Equality covers all five fields, so two errors with the same type
 * but different text are distinct.
 */
public final class ClassifiedPlaybackError {
    public final boolean canOpenInExternalPlayer;
    public final String description;
    public final String rootCauseSummary;
    public final String title;
    public final PlaybackErrorType type;

    public ClassifiedPlaybackError(PlaybackErrorType type, String title, String description, boolean canOpenInExternalPlayer, String rootCauseSummary) {
        this.type = type;
        this.title = title;
        this.description = description;
        this.canOpenInExternalPlayer = canOpenInExternalPlayer;
        this.rootCauseSummary = rootCauseSummary;
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClassifiedPlaybackError)) {
            return false;
        }
        ClassifiedPlaybackError classifiedPlaybackError = (ClassifiedPlaybackError) o;
        // type, title, description and rootCauseSummary must be non-null. equals, hashCode and
        // toString use them without null checks.
        return this.type == classifiedPlaybackError.type && this.title.equals(classifiedPlaybackError.title) && this.description.equals(classifiedPlaybackError.description) && this.canOpenInExternalPlayer == classifiedPlaybackError.canOpenInExternalPlayer && this.rootCauseSummary.equals(classifiedPlaybackError.rootCauseSummary);
    }

    public final int hashCode() {
        // The hash draws on every field that equals compares, keeping the two consistent.
        return this.rootCauseSummary.hashCode() + ObjectListKt$$ExternalSyntheticOutline0.m(ObjectListKt$$ExternalSyntheticOutline0.m(ObjectListKt$$ExternalSyntheticOutline0.m(this.type.hashCode() * 31, 31, this.title), 31, this.description), 31, this.canOpenInExternalPlayer);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("ClassifiedPlaybackError(type=");
        sb.append(this.type);
        sb.append(", title=");
        sb.append(this.title);
        sb.append(", description=");
        sb.append(this.description);
        sb.append(", canOpenInExternalPlayer=");
        sb.append(this.canOpenInExternalPlayer);
        sb.append(", rootCauseSummary=");
        return ObjectListKt$$ExternalSyntheticOutline0.m(sb, this.rootCauseSummary, ")");
    }
}
