package com.melritix.flipegramtv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text

import com.melritix.flipegramtv.ui.home.requestDialogFocusAfterDelay

/**
 * Asks before logging out of Telegram. [onLogout] keeps the user in the official channels,
 * [onLogoutAndLeaveChannels] leaves them first (MainViewModel.logout(false) / logout(true)).
 * Focus starts on "Cancelar", so a stray OK press does not log out.
 */
@Composable
fun LogoutConfirmationDialog(
    onDismiss: () -> Unit,
    onLogout: () -> Unit,
    onLogoutAndLeaveChannels: () -> Unit
) {
    val cancelRequester = remember { FocusRequester() }
    Dialog(onDismissRequest = onDismiss) {
        LaunchedEffect(Unit) { requestDialogFocusAfterDelay(cancelRequester, 0) }
        Column(
            modifier = Modifier
                .width(480.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF1E202E))
                .border(1.dp, Color(0xFFEF4444).copy(alpha = 0.6f), RoundedCornerShape(16.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Cerrar sesión", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                "¿Quieres cerrar la sesión de Telegram en este dispositivo? También puedes salir de los canales oficiales a los que te uniste desde la app.",
                color = Color(0xCCFFFFFF),
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
            Spacer(Modifier.height(6.dp))
            LogoutDialogButton("Cerrar sesión", Color(0xFFEF4444), onLogout)
            LogoutDialogButton("Cerrar sesión y salir de los canales oficiales", Color(0xFFB91C1C), onLogoutAndLeaveChannels)
            LogoutDialogButton("Cancelar", Color.White.copy(alpha = 0.1f), onDismiss, Modifier.focusRequester(cancelRequester))
        }
    }
}

@Composable
private fun LogoutDialogButton(label: String, container: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().tvSoundFeedback(),
        shape = ButtonDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ButtonDefaults.colors(
            containerColor = container,
            contentColor = Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black
        ),
        content = { Text(label, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
    )
}
