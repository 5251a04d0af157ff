package com.melritix.flipegramtv.ui.home;

/**
 * Identifies the element that focus came from: hero info, hero play, or a content item.
 */
public enum NavigationFocusOrigin {
    HERO_INFO,
    HERO_PLAY,
    CONTENT_ITEM
}
