/*
 * Five categories of technical badge, as plain constants with no fields or methods.
 */
package com.melritix.flipegramtv.ui.detail;

public enum TechBadgeType {
    QUALITY,
    AUDIO,
    LANGUAGE,
    AGE_RATING,
    DURATION
}
