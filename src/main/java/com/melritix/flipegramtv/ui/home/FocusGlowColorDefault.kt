package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.Color

/** Default value of the focus glow color composition local. */
internal val focusGlowColorDefault: () -> Color = { Color.White }

/** Creates an int state starting at 0. */
internal val zeroIntStateFactory: () -> MutableIntState = { mutableIntStateOf(0) }
