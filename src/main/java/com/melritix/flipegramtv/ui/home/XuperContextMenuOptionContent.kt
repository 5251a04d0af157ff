package com.melritix.flipegramtv.ui.home
