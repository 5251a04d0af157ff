package com.melritix.flipegramtv.ui.detail;

import androidx.collection.ObjectListKt$$ExternalSyntheticOutline0;
import androidx.compose.ui.graphics.Color;

import kotlin.ULong;

/**
 * Both colors are packed Compose Color values held as raw longs. Equality compares their bits, and
 * toString formats them as colors.
 */
public final class TechBadge {
    public final long accentColor;
    public final long containerColor;
    public final String label;
    public final TechBadgeType type;

    public TechBadge(String label, TechBadgeType type, long accentColor, long containerColor) {
        this.label = label;
        this.type = type;
        this.accentColor = accentColor;
        this.containerColor = containerColor;
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TechBadge)) {
            return false;
        }
        TechBadge techBadge = (TechBadge) o;
        // label and type are dereferenced without checks, so both must be non-null. type is an
        // enum and compares by identity.
        return this.label.equals(techBadge.label) && this.type == techBadge.type && ULong.equals_impl0(this.accentColor, techBadge.accentColor) && ULong.equals_impl0(this.containerColor, techBadge.containerColor);
    }

    public final int hashCode() {
        // The hash uses all four fields that equals compares, so equal badges hash alike.
        return Long.hashCode(this.containerColor) + ObjectListKt$$ExternalSyntheticOutline0.m(((this.label.hashCode() * 31) + this.type.hashCode()) * 31, 31, this.accentColor);
    }

    public final String toString() {
        return "TechBadge(label=" + this.label + ", type=" + this.type + ", accentColor=" + Color.toString_impl(this.accentColor) + ", containerColor=" + Color.toString_impl(this.containerColor) + ")";
    }
}
