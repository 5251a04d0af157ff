package com.melritix.flipegramtv

/**
 * Screens of the navigation stack. SPLASH_LOADING comes first: the app starts on it and only
 * finishIntro leaves it.
 */
enum class AppScreen {
    SPLASH_LOADING,
    QR_LOGIN,
    PHONE_LOGIN,
    PASSWORD_2FA,
    CHANNEL_SELECTOR,
    CATALOG_HOME,
    VERTICAL_GRID,
    MOVIE_DETAIL,
    SERIES_DETAIL,
    PLAYER,
    SEARCH,
    PROFILES,
    LOADING
}
