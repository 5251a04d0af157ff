package com.melritix.flipegramtv.ui.home

import android.util.Log
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melritix.flipegramtv.ui.components.tvSoundFeedback
import com.melritix.flipegramtv.ui.theme.TevePurplePrimary

/**
 * One tab of the home sidebar. Focus changes are logged and reported through [onFocused] and
 * [onUnfocused]; right moves into the content and back runs [onBack] (the sidebar's own keys, as
 * XuperSidebarTabKeyHandler mode 0 handles them). The label shows only while [isExpanded].
 */
@Composable
fun XuperSidebarTabItem(
    tab: XuperNavTab,
    isSelected: Boolean,
    isFocused: Boolean,
    onClick: () -> Unit,
    onFocused: () -> Unit,
    onUnfocused: () -> Unit,
    focusRequester: FocusRequester,
    onNavigateRight: () -> Unit,
    onBack: () -> Unit,
    isExpanded: Boolean,
    modifier: Modifier = Modifier
) {
    var hasFocus by remember { mutableStateOf(false) }
    val glow = LocalFocusGlowColor.current
    val scale by animateFloatAsState(if (hasFocus) 1.05f else 1f, tween(120), label = "sidebarTabScale")
    Row(
        modifier = modifier
            .focusRequester(focusRequester)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(RoundedCornerShape(12.dp))
            .background(
                when {
                    hasFocus -> Color.White
                    isSelected -> TevePurplePrimary.copy(alpha = 0.55f)
                    else -> Color.Transparent
                }
            )
            .border(
                if (hasFocus) 2.dp else 0.dp,
                if (hasFocus) glow else Color.Transparent,
                RoundedCornerShape(12.dp)
            )
            .onFocusChanged { state ->
                hasFocus = state.isFocused
                Log.i(
                    "TVAPP_DETAIL_FOCUS",
                    "FOCUS_CHANGE control=SIDEBAR_TAB tab=${tab.name} isFocused=${state.isFocused} hasFocus=${state.hasFocus}"
                )
                if (state.isFocused) onFocused() else onUnfocused()
            }
            .tvSoundFeedback()
            .onPreviewKeyEvent(
                XuperSidebarTabKeyHandler(0, tab, onNavigateRight, onBack).let { keys ->
                    // The release of a back press is consumed too, so it never reaches the activity.
                    { event -> keys(event) || event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_BACK }
                }
            )
            .clickable(remember { MutableInteractionSource() }, null) { onClick() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = tab.icon, fontSize = 18.sp)
        if (isExpanded || isFocused) {
            Spacer(Modifier.width(12.dp))
            Text(
                text = tab.label,
                color = if (hasFocus) Color.Black else if (isSelected) Color.White else Color.White.copy(alpha = 0.7f),
                fontSize = 14.sp,
                fontWeight = if (hasFocus || isSelected) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1
            )
        }
    }
}
