/*
 * Holds one navigation step: a screen, optional data, and where focus returns.
 */
package com.melritix.flipegramtv

data class NavEntry(
    val screen: AppScreen,
    val payload: Any? = null,
    val returnFocusRowKey: String? = null,
    val returnFocusMovieId: String? = null,
    val returnFocusIndex: Int? = null
)
