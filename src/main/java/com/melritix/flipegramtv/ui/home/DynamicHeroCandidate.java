/*
 * An immutable pairing of a media item with a category label. Equality, hashing and text form are
 * all derived from both fields.
 */
package com.melritix.flipegramtv.ui.home;

import com.melritix.flipegramtv.data.model.MediaItem;

public final class DynamicHeroCandidate {
    public final String categoryLabel;
    public final MediaItem item;

    public DynamicHeroCandidate(MediaItem item, String categoryLabel) {
        this.item = item;
        this.categoryLabel = categoryLabel;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DynamicHeroCandidate)) {
            return false;
        }
        DynamicHeroCandidate dynamicHeroCandidate = (DynamicHeroCandidate) other;
        // Both fields must be non-null, because equals and hashCode dereference them without
        // checks.
        return this.item.equals(dynamicHeroCandidate.item) && this.categoryLabel.equals(dynamicHeroCandidate.categoryLabel);
    }

    public final int hashCode() {
        // The hash is the item hash times 31 plus the label hash. For example, 2 and 5 give 67. It
        // stays consistent with equals because both use the same two fields.
        return this.categoryLabel.hashCode() + (this.item.hashCode() * 31);
    }

    public final String toString() {
        return "DynamicHeroCandidate(item=" + this.item + ", categoryLabel=" + this.categoryLabel + ")";
    }
}
