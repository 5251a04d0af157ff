package com.melritix.flipegramtv.ui.player

import androidx.compose.ui.graphics.Color

// Accents of the side seek overlay: forward seeks in TiktokAccent, backward seeks in TivoNeon.
val TiktokAccent = Color(0xFFFE2C55)
val TivoNeon = Color(0xFF00E5FF)
