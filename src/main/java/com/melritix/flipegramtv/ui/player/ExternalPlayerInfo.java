package com.melritix.flipegramtv.ui.player;

import androidx.collection.ObjectListKt$$ExternalSyntheticOutline0;

/**
 * packageName holds the Android application id of the player app, for example org.videolan.vlc. id
 * is the short key used inside the app.
 */
public final class ExternalPlayerInfo {
    public final String displayName;
    public final String iconEmoji;
    public final String id;
    public final String packageName;

    public ExternalPlayerInfo(String id, String displayName, String packageName, String iconEmoji) {
        this.id = id;
        this.displayName = displayName;
        this.packageName = packageName;
        this.iconEmoji = iconEmoji;
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExternalPlayerInfo)) {
            return false;
        }
        ExternalPlayerInfo externalPlayerInfo = (ExternalPlayerInfo) o;
        // All four strings must be non-null, since equals and hashCode call methods on them
        // directly.
        return this.id.equals(externalPlayerInfo.id) && this.displayName.equals(externalPlayerInfo.displayName) && this.packageName.equals(externalPlayerInfo.packageName) && this.iconEmoji.equals(externalPlayerInfo.iconEmoji);
    }

    public final int hashCode() {
        return this.iconEmoji.hashCode() + ObjectListKt$$ExternalSyntheticOutline0.m(ObjectListKt$$ExternalSyntheticOutline0.m(this.id.hashCode() * 31, 31, this.displayName), 31, this.packageName);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("ExternalPlayerInfo(id=");
        sb.append(this.id);
        sb.append(", displayName=");
        sb.append(this.displayName);
        sb.append(", packageName=");
        sb.append(this.packageName);
        sb.append(", iconEmoji=");
        return ObjectListKt$$ExternalSyntheticOutline0.m(sb, this.iconEmoji, ")");
    }
}
