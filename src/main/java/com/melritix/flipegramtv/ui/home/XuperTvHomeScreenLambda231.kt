/*
 * Renders one of three confirmation dialogs, chosen by classId, and hands each the same onConfirm
 * and onDismiss callbacks. Branch 0 draws an inline card asking whether to reset the cover cache
 * and search again for posters, with a Refrescar button and a Cancelar button. Branch 1 delegates
 * to ExitConfirmationDialog, and any other value delegates to RefreshTmdbConfirmDialog. In branch
 * 0 each button keeps its own focus flag, which drives its scale animation, fill, border and label
 * colour. Either a click or a key-up of Enter or D-pad center fires that button's callback. Focus
 * starts on the confirm button when the card first enters composition.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melritix.flipegramtv.ui.components.ExitConfirmationDialog
import com.melritix.flipegramtv.ui.components.tvSoundFeedback
import com.melritix.flipegramtv.ui.theme.TevePurplePrimary

/**
 * Holds a branch selector and two callbacks. invoke is a composable, so it can only be called from
 * within a composition.
 */
class XuperTvHomeScreenLambda231 {
  // Selects which call site this lambda serves.
  val classId: Int

  /**
   * Fired by the confirm button in branch 0, and passed unchanged to the delegated dialog in the
   * other branches.
   */
  val onConfirm: () -> Unit

  val onDismiss: () -> Unit

  /**
   * Always builds the inline refresh card of branch 0.
   */
  public constructor(onConfirm: () -> Unit, onDismiss: () -> Unit) : super() {
    this.classId = 0
    this.onConfirm = onConfirm
    this.onDismiss = onDismiss
  }

  /**
   * classId picks the branch. The third Int is accepted but not stored or read.
   */
  @Suppress("UNUSED_PARAMETER")
  public constructor(onConfirm: () -> Unit, onDismiss: () -> Unit, unused: Int, classId: Int) : super() {
    this.classId = classId
    this.onConfirm = onConfirm
    this.onDismiss = onDismiss
  }

  @Composable
  public operator fun invoke() {
    when (classId) {
      0 -> {
        // Remembered so the same requester survives recomposition and stays bound to the confirm
        // button's focusRequester modifier.
        val confirmRequester = remember { FocusRequester() }
        // Both flags start false and are set only by the buttons' onFocusChanged handlers. Each
        // recomposition reads them to style the buttons.
        var confirmFocused by remember { mutableStateOf(false) }
        var cancelFocused by remember { mutableStateOf(false) }
        // Keyed on Unit, so focus is requested once, when the card first enters composition, not
        // on every recomposition. The effect runs after that composition is applied, so the
        // requester is already attached to the confirm button.
        LaunchedEffect(Unit) {
          confirmRequester.requestFocus()
        }
        // A fixed 480dp-wide card. The border uses the same rounded shape as the clip, so the
        // outline follows the rounded corners.
        Box(
          modifier = Modifier
            .width(480.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFF14141E))
            .border(1.5.dp, Color(0xFF00E5FF).copy(alpha = 0.6f), RoundedCornerShape(20.dp))
            .padding(28.dp)
        ) {
          Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
              text = "\ud83d\udd04 Refrescar Car\u00e1tulas y Metadatos",
              color = Color(0xFF00E5FF),
              fontSize = 18.sp,
              fontWeight = FontWeight.Bold,
              textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(12.dp))
            Text(
              text = "\u00bfDeseas reiniciar la cach\u00e9 de car\u00e1tulas y volver a buscar los p\u00f3sters en TMDb con los t\u00edtulos limpios?\n\nLos v\u00eddeos de Telegram y tu sesi\u00f3n permanecer\u00e1n intactos.",
              color = Color.White.copy(alpha = 0.85f),
              fontSize = 14.sp,
              textAlign = TextAlign.Center,
              lineHeight = 20.sp
            )
            Spacer(Modifier.height(24.dp))
            Row(
              modifier = Modifier.fillMaxWidth(),
              horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally)
            ) {
              // Animates between 1.0 and 1.05 whenever focus changes, so the focused button grows
              // by 5 percent.
              val confirmScale by animateFloatAsState(
                if (confirmFocused) 1.05f else 1.0f,
                label = "confirmScale"
              )
              Box(
                modifier = Modifier
                  .weight(1f)
                  .graphicsLayer {
                    // Scaling in the graphics layer enlarges only the drawing, not the measured
                    // size, so the neighbouring button does not shift.
                    scaleX = confirmScale
                    scaleY = confirmScale
                  }
                  .focusRequester(confirmRequester)
                  .clip(RoundedCornerShape(12.dp))
                  .background(if (confirmFocused) Color.White else TevePurplePrimary)
                  .border(
                    if (confirmFocused) 2.dp else 1.dp,
                    if (confirmFocused) Color(0xFF00E5FF) else Color.White.copy(alpha = 0.2f),
                    RoundedCornerShape(12.dp)
                  )
                  .onFocusChanged { confirmFocused = it.isFocused }
                  .clickable { onConfirm() }
                  .tvSoundFeedback()
                  .onKeyEvent { event ->
                    if (event.type == KeyEventType.KeyUp &&
                        (event.key == Key.DirectionCenter || event.key == Key.Enter)) {
                      // Acts only on key-up of Enter or D-pad center and returns true to consume
                      // that event. Every other key returns false, so D-pad moves still reach
                      // focus navigation.
                      onConfirm()
                      true
                    } else {
                      false
                    }
                  }
                  .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
              ) {
                // The label turns black while focused so it stays readable against the white
                // focused fill.
                Text(
                  text = "Refrescar",
                  color = if (confirmFocused) Color.Black else Color.White,
                  fontSize = 15.sp,
                  fontWeight = FontWeight.Bold
                )
              }
              val cancelScale by animateFloatAsState(
                if (cancelFocused) 1.05f else 1.0f,
                label = "cancelScale"
              )
              // Unlike the confirm button, this box has no focusRequester, so the initial
              // LaunchedEffect never focuses it. It gains focus only by moving to it.
              Box(
                modifier = Modifier
                  .weight(1f)
                  .graphicsLayer {
                    scaleX = cancelScale
                    scaleY = cancelScale
                  }
                  .clip(RoundedCornerShape(12.dp))
                  .background(if (cancelFocused) Color.White else Color.White.copy(alpha = 0.12f))
                  .border(
                    if (cancelFocused) 2.dp else 1.dp,
                    if (cancelFocused) Color(0xFF00E5FF) else Color.White.copy(alpha = 0.2f),
                    RoundedCornerShape(12.dp)
                  )
                  .onFocusChanged { cancelFocused = it.isFocused }
                  .clickable { onDismiss() }
                  .tvSoundFeedback()
                  .onKeyEvent { event ->
                    if (event.type == KeyEventType.KeyUp &&
                        (event.key == Key.DirectionCenter || event.key == Key.Enter)) {
                      // Same key-up rule as the confirm button, but it calls onDismiss.
                      onDismiss()
                      true
                    } else {
                      false
                    }
                  }
                  .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
              ) {
                // Uses the same focus-driven colour switch as the confirm label, since this fill
                // also turns white on focus.
                Text(
                  text = "Cancelar",
                  color = if (cancelFocused) Color.Black else Color.White,
                  fontSize = 15.sp,
                  fontWeight = FontWeight.Bold
                )
              }
            }
          }
        }
      }
      // Both delegated dialogs receive the two callbacks exactly as stored, without wrapping.
      1 -> ExitConfirmationDialog(onConfirm, onDismiss)
      else -> RefreshTmdbConfirmDialog(onConfirm, onDismiss)
    }
  }
}
