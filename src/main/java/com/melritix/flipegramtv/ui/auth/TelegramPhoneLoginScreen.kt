/*
 * Builds a three-step Android TV sign-in screen for Telegram: phone number, then login code, then
 * the two-step password, all typed on on-screen keypads. TelegramPhoneLoginScreen keeps the typed
 * text in local Compose state and picks the active step from the TelegramAuthState it is given. It
 * hands finished input upward through the submit callbacks and never changes authState itself. The
 * right-hand pane shows TvNumericKeypad for phone and code, or TvAlphanumericKeypad for the
 * password, and both keypads edit that local state through lambdas. KeypadButton and
 * VirtualKeyButton are the single-key buttons those two keypads draw.
 */
package com.melritix.flipegramtv.ui.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text

import com.melritix.flipegramtv.R
import com.melritix.flipegramtv.data.telegram.TelegramAuthState
import com.melritix.flipegramtv.ui.theme.TeveBackground
import com.melritix.flipegramtv.ui.theme.TeveCyanAccent
import com.melritix.flipegramtv.ui.theme.TevePurpleLight
import com.melritix.flipegramtv.ui.theme.TevePurplePrimary
import com.melritix.flipegramtv.ui.theme.TeveSurface
import com.melritix.flipegramtv.ui.theme.TeveSurfaceVariant
import com.melritix.flipegramtv.ui.theme.TeveTextSecondary

import java.util.Locale

/**
 * The screen only reads authState. A move to the next step happens only when the caller passes a
 * new state, because the submit callbacks just hand over the typed string. Typed input is held
 * with unkeyed remember, so it lasts as long as this composable stays in the composition.
 */
@Composable
fun TelegramPhoneLoginScreen(
    authState: TelegramAuthState,
    onPhoneSubmit: (String) -> Unit,
    onCodeSubmit: (String) -> Unit,
    onPasswordSubmit: (String) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Holds the whole phone number, not only the prefix, and starts as "+". Keypad edits keep it
    // at least one character long: backspace stops at the lone "+" and clear resets it to "+". So
    // the phone display is never empty and needs no placeholder.
    var phonePrefix by remember { mutableStateOf("+") }
    // Only the code keypad writes this. Key presses stop at 6 characters, while submitting needs
    // at least 5.
    var codeInput by remember { mutableStateOf("") }
    // The 2FA password has no length cap. It is shown masked unless passwordVisible is true.
    var passwordInput by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    // Message from this screen's own checks. It takes priority over any error carried by
    // authState. Typing a key, or using the 2FA Borrar or Limpiar buttons, resets it to empty so
    // an error from the state can show again.
    var errorMessage by remember { mutableStateOf("") }
    // Copied from PasswordRequested.hint and only overwritten by a non-null hint. A hint already
    // stored stays when a later PasswordRequested arrives without one.
    var passwordHint by remember { mutableStateOf<String?>(null) }
    // Back does what "Cancelar" does.
    BackHandler { onCancel() }

    // Estado dinámico para gestionar la vista activa
    var currentStep by remember {
        // remember has no key, so this initializer runs only once; later authState changes reach
        // currentStep only through the LaunchedEffect below. Computing the step here as well keeps
        // the first frame on the right step before that effect runs.
        mutableStateOf(
            when (authState) {
                is TelegramAuthState.PasswordRequested -> "2fa"
                is TelegramAuthState.CodeRequested -> "code"
                else -> "phone"
            }
        )
    }

    // Restarts whenever authState changes to an unequal value. States not listed here, such as
    // Loading or Error, leave currentStep alone. For example, a Loading that follows a code submit
    // keeps the code step on screen instead of falling back to the phone step.
    LaunchedEffect(authState) {
        when (authState) {
            is TelegramAuthState.PasswordRequested -> {
                currentStep = "2fa"
                // A null hint keeps whatever hint was stored before.
                if (authState.hint != null) {
                    passwordHint = authState.hint
                }
            }
            is TelegramAuthState.CodeRequested -> currentStep = "code"
            is TelegramAuthState.WaitPhoneNumber, is TelegramAuthState.Initial -> currentStep = "phone"
            else -> {}
        }
    }

    // The step flags come from currentStep, not directly from authState, so they hold steady
    // through the states the effect ignores.
    val is2FA = currentStep == "2fa"
    val isCodeStep = currentStep == "code"
    // Loading changes only the submit button's label below.
    val isLoading = authState is TelegramAuthState.Loading

    // Obtener mensaje dinámico de error
    val displayError = when {
        // First match wins: local validation text, then the error inside PasswordRequested or
        // CodeRequested, then Error.message. Example: while the state is CodeRequested with an
        // error and errorMessage is empty, the state's error shows. Pressing the submit button
        // with 3 digits sets errorMessage, which then replaces it.
        errorMessage.isNotEmpty() -> errorMessage
        authState is TelegramAuthState.PasswordRequested && !authState.error.isNullOrEmpty() -> authState.error
        authState is TelegramAuthState.CodeRequested && !authState.error.isNullOrEmpty() -> authState.error
        authState is TelegramAuthState.Error -> authState.message
        else -> ""
    }

    val displayInput = when {
        // Placeholders stand in for an empty password or code. A hidden password becomes one
        // bullet per character, so "abc1" shows as four bullets. The phone step falls through to
        // phonePrefix, which is never empty.
        is2FA -> if (passwordInput.isEmpty()) "Escribe tu contraseña..." else if (passwordVisible) passwordInput else "•".repeat(passwordInput.length)
        isCodeStep -> if (codeInput.isEmpty()) "Código de 5 dígitos" else codeInput
        else -> phonePrefix
    }

    // Gray marks only placeholder text. The phone step is always white because its value always
    // has at least the "+".
    val displayColor = if (is2FA && passwordInput.isEmpty()) {
        Color.Gray
    } else if (isCodeStep && codeInput.isEmpty()) {
        Color.Gray
    } else {
        Color.White
    }

    val displayFontSize = when {
        is2FA -> 20.sp
        else -> 24.sp
    }

    // The code step gets 8.sp, including its placeholder, and masked bullets get 5.sp. A visible
    // password, the password placeholder and the phone number all use 2.sp.
    val displayLetterSpacing = when {
        isCodeStep -> 8.sp // Espaciado para leer mejor el código
        is2FA && !passwordVisible && passwordInput.isNotEmpty() -> 5.sp // Separador para mejor contraste
        else -> 2.sp
    }

    // Two-pane layout: the left column is weighted to take the remaining width, and the keypad on
    // the right is sized to its own content.
    Row(
        modifier = modifier
            .fillMaxSize()
            .background(TeveBackground)
            .padding(horizontal = 40.dp, vertical = 24.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // --- COLUMNA IZQUIERDA: Instrucción, Display y Avisos ---
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            // Header Row con Logo neutral de TeveFlipe
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(id = R.drawable.teveflipe_logo),
                    contentDescription = "TeveFlipe Logo",
                    modifier = Modifier.size(50.dp)
                )
                Spacer(modifier = Modifier.width(14.dp))
                Column {
                    Text(
                        text = "TEVEFLIPE",
                        color = Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 2.sp
                    )
                    Text(
                        text = if (is2FA) "Verificación en dos pasos" else "Conecta tu Telegram TV",
                        color = TeveCyanAccent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            Spacer(modifier = Modifier.height(18.dp))

            Text(
                text = when {
                    is2FA -> "🔐 Contraseña de la nube"
                    isCodeStep -> "Código de Telegram"
                    else -> "Introduce tu teléfono"
                },
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Black
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = when {
                    is2FA -> "Tu cuenta tiene activada la verificación en dos pasos (2FA). Escribe tu contraseña para iniciar sesión."
                    isCodeStep -> "Hemos enviado un código a tu app de Telegram en el móvil. Ingrésalo a continuación."
                    else -> "Escribe tu número con el código de país (ejemplo: +34 para España, +52 para México...)."
                },
                color = TeveTextSecondary,
                fontSize = 14.sp,
                lineHeight = 20.sp
            )

            // Mostrar pista si existe un hint de 2FA
            if (is2FA) {
                // The hint box appears only on the 2FA step and only for a non-blank hint.
                passwordHint?.let { h ->
                    if (h.isNotBlank()) {
                        Spacer(modifier = Modifier.height(12.dp))
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(1f)
                                .clip(RoundedCornerShape(8.dp))
                                .background(TeveSurfaceVariant)
                                .border(1.dp, TevePurpleLight.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
                                .padding(horizontal = 14.dp, vertical = 8.dp)
                        ) {
                            Text(
                                text = "💡 Pista: $h",
                                color = TeveCyanAccent,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Visor LED digital de ingreso
            Box(
                modifier = Modifier
                    .fillMaxWidth(1f)
                    .height(56.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(TeveSurface)
                    .border(2.dp, TevePurplePrimary, RoundedCornerShape(10.dp))
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // Read-only display with no text field. All input arrives through the keypad
                // callbacks and the 2FA buttons.
                Text(
                    text = displayInput,
                    color = displayColor,
                    fontSize = displayFontSize,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = displayLetterSpacing
                )
            }

            // Controles de la contraseña 2FA: mostrar/ocultar, borrar y limpiar
            if (is2FA) {
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Toggling visibility changes both the shown text and the letter spacing
                    // computed above.
                    Button(
                        onClick = { passwordVisible = !passwordVisible },
                        modifier = Modifier.height(34.dp),
                        shape = ButtonDefaults.shape(RoundedCornerShape(6.dp)),
                        colors = ButtonDefaults.colors(
                            containerColor = TeveSurfaceVariant,
                            contentColor = Color.White,
                            focusedContainerColor = TevePurpleLight,
                            focusedContentColor = Color.White
                        ),
                        content = { Text(if (passwordVisible) "Ocultar" else "Mostrar", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                    )
                    // Removes one character, like the keypad's backspace, but this button also
                    // clears errorMessage.
                    Button(
                        onClick = {
                            if (passwordInput.isNotEmpty()) passwordInput = passwordInput.dropLast(1)
                            errorMessage = ""
                        },
                        modifier = Modifier.height(34.dp),
                        shape = ButtonDefaults.shape(RoundedCornerShape(6.dp)),
                        colors = ButtonDefaults.colors(
                            containerColor = TeveSurfaceVariant,
                            contentColor = Color.White,
                            focusedContainerColor = TevePurpleLight,
                            focusedContentColor = Color.White
                        ),
                        content = { Text("⌫ Borrar", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                    )
                    // Empties the password in one press. On focus it turns red instead of the
                    // purple used by the other buttons.
                    Button(
                        onClick = {
                            passwordInput = ""
                            errorMessage = ""
                        },
                        modifier = Modifier.height(34.dp),
                        shape = ButtonDefaults.shape(RoundedCornerShape(6.dp)),
                        colors = ButtonDefaults.colors(
                            containerColor = TeveSurfaceVariant,
                            contentColor = Color.White,
                            focusedContainerColor = Color(0xFFD32F2F),
                            focusedContentColor = Color.White
                        ),
                        content = { Text("Limpiar", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                    )
                }
            }

            // Mostrar mensajes de error amigables
            if (displayError.isNotEmpty()) {
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = displayError,
                    color = Color(0xFFFF5252),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Botones de navegación inferior
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Checks the active step's input before calling exactly one submit callback. A
                // failing check writes errorMessage and calls nothing.
                Button(
                    onClick = {
                        when {
                            is2FA -> {
                                if (passwordInput.isNotEmpty()) {
                                    errorMessage = ""
                                    onPasswordSubmit(passwordInput)
                                } else {
                                    errorMessage = "Introduce tu contraseña de doble factor (2FA)"
                                }
                            }
                            isCodeStep -> {
                                // Example: "1234" fails, while "12345" and "123456" pass. Because
                                // the keypad stops at 6, only 5 or 6 digits can pass.
                                if (codeInput.length >= 5) {
                                    errorMessage = ""
                                    onCodeSubmit(codeInput)
                                } else {
                                    errorMessage = "El código debe tener al menos 5 dígitos"
                                }
                            }
                            else -> {
                                // The length counts the leading "+": "+3461234" has 8 characters
                                // and passes, while "+346123" has 7 and fails. Only the length is
                                // checked, and the string is handed over as typed, with its "+".
                                if (phonePrefix.length >= 8) {
                                    errorMessage = ""
                                    onPhoneSubmit(phonePrefix)
                                } else {
                                    errorMessage = "Introduce un número válido con prefijo (+...)"
                                }
                            }
                        }
                    },
                    shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
                    colors = ButtonDefaults.colors(
                        containerColor = TevePurplePrimary,
                        contentColor = Color.White,
                        focusedContainerColor = TevePurpleLight,
                        focusedContentColor = Color.White
                    ),
                    content = {
                        Text(
                            text = when {
                                // Loading outranks the step names, so during a request the label
                                // reads "Cargando..." on every step.
                                isLoading -> "Cargando..."
                                is2FA -> "Verificar contraseña"
                                isCodeStep -> "Verificar código"
                                else -> "Enviar código"
                            },
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                )

                // Same callback as the system Back key registered above. The screen itself clears
                // no input here.
                Button(
                    onClick = onCancel,
                    shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
                    colors = ButtonDefaults.colors(
                        containerColor = TeveSurfaceVariant,
                        contentColor = Color.White,
                        focusedContainerColor = Color.White,
                        focusedContentColor = Color.Black
                    ),
                    content = { Text("Cancelar", fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                )
            }
        }

        // --- LADO DERECHO: Teclado (En TV) ---
        if (is2FA) {
            // Password keypad. Its keys append exactly the character they display, and its confirm
            // repeats the non-empty check of the submit button. Its backspace leaves errorMessage
            // untouched, unlike the 2FA Borrar button.
            TvAlphanumericKeypad(
                onKeyPress = { key ->
                    passwordInput += key
                    errorMessage = ""
                },
                onBackspace = { if (passwordInput.isNotEmpty()) passwordInput = passwordInput.dropLast(1) },
                onClear = { passwordInput = "" },
                onConfirm = {
                    if (passwordInput.isNotEmpty()) {
                        errorMessage = ""
                        onPasswordSubmit(passwordInput)
                    } else {
                        errorMessage = "Introduce tu contraseña de doble factor (2FA)"
                    }
                }
            )
        } else {
            // Shared by the phone and code steps. Each callback reads isCodeStep to decide which
            // string to edit.
            TvNumericKeypad(
                onKeyPress = { key ->
                    errorMessage = ""
                    if (isCodeStep) {
                        // Digits past the sixth are dropped silently.
                        if (codeInput.length < 6) {
                            codeInput += key
                        }
                    } else {
                        // Phone input has no length cap here.
                        phonePrefix += key
                    }
                },
                onBackspace = {
                    if (isCodeStep) {
                        if (codeInput.isNotEmpty()) codeInput = codeInput.dropLast(1)
                    } else {
                        // Stops at length 1 so the leading "+" cannot be deleted.
                        if (phonePrefix.length > 1) phonePrefix = phonePrefix.dropLast(1)
                    }
                },
                onClear = {
                    if (!isCodeStep) {
                        // On the code step the C key does nothing, so code digits can only be
                        // removed one at a time with backspace.
                        phonePrefix = "+"
                    }
                }
            )
        }
    }
}

/**
 * Teclado alfanumérico completo interactivo diseñado para entornos Android TV.
 */
@Composable
fun TvAlphanumericKeypad(
    onKeyPress: (String) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
    onConfirm: () -> Unit
) {
    // Both mode flags live inside the keypad, so the parent never sees them; only the resulting
    // characters reach onKeyPress.
    var isSymbol by remember { mutableStateOf(false) }
    // Starts false, so letters are shown and sent in lowercase until shift is pressed. Shift stays
    // on until pressed again rather than applying to one key.
    var isUpper by remember { mutableStateOf(false) }

    // Letter rows are written in uppercase and lowercased when drawn while shift is off. Digits
    // and punctuation are never changed.
    val rowsLower = listOf(
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"),
        listOf("Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"),
        listOf("A", "S", "D", "F", "G", "H", "J", "K", "L", "Ñ"),
        listOf("Z", "X", "C", "V", "B", "N", "M", "-", "_", ".")
    )

    // The symbol layout keeps the digit row, so numbers can be typed in either mode.
    val rowsSymbol = listOf(
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"),
        listOf("@", "#", "$", "%", "&", "*", "/", "\\", "+", "="),
        listOf("!", "?", ":", ";", "(", ")", "[", "]", "{", "}"),
        listOf("<", ">", "\"", "'", ",", ".", "_", "-", "~", "^")
    )

    // Flipping isSymbol recomposes every key row from the chosen list.
    val activeRows = if (isSymbol) rowsSymbol else rowsLower

    Column(
        modifier = Modifier.wrapContentWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Fila de alternancia: símbolos, mayúsculas y borrar
        Row(
            modifier = Modifier.padding(bottom = 4.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Button(
                onClick = { isSymbol = !isSymbol },
                modifier = Modifier.height(36.dp),
                shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
                colors = ButtonDefaults.colors(
                    containerColor = if (isSymbol) TevePurplePrimary else TeveSurfaceVariant,
                    contentColor = Color.White,
                    focusedContainerColor = TevePurpleLight,
                    focusedContentColor = Color.White
                ),
                content = { Text(if (isSymbol) "ABC" else "#123 / @$&", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            )

            // Shift is hidden in symbol mode, but isUpper keeps its value, so returning to letters
            // restores the previous case.
            if (!isSymbol) {
                Button(
                    onClick = { isUpper = !isUpper },
                    modifier = Modifier.height(36.dp),
                    shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
                    colors = ButtonDefaults.colors(
                        containerColor = if (isUpper) TeveCyanAccent else TeveSurfaceVariant,
                        contentColor = if (isUpper) Color.Black else Color.White,
                        focusedContainerColor = Color.White,
                        focusedContentColor = Color.Black
                    ),
                    content = { Text(if (isUpper) "⇧ MAYS" else "⇧ mays", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                )
            }

            Button(
                onClick = onBackspace,
                modifier = Modifier.height(36.dp),
                shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
                colors = ButtonDefaults.colors(
                    containerColor = TeveSurfaceVariant,
                    contentColor = Color.White,
                    focusedContainerColor = TevePurpleLight,
                    focusedContentColor = Color.White
                ),
                content = { Text("⌫ Borrar", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            )
        }

        activeRows.forEach { rowKeys ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowKeys.forEach { key ->
                    // Las letras se muestran en minúscula salvo con mayúsculas activas
                    val finalKey = if (!isSymbol && !isUpper && key.length == 1 && key[0].isLetter()) {
                        // Locale.ROOT keeps the result independent of the device language, so "Q"
                        // becomes "q" and "Ñ" becomes "ñ".
                        key.lowercase(Locale.ROOT)
                    } else {
                        key
                    }
                    // The lambda sends finalKey, so the character added to the password is exactly
                    // the one printed on the button.
                    VirtualKeyButton(finalKey, onClick = { onKeyPress(finalKey) })
                }
            }
        }

        // Fila de comandos inferiores: Espacio y Entrar
        Row(
            modifier = Modifier.padding(top = 4.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Space is sent as an ordinary key, so passwords may contain spaces.
            Button(
                onClick = { onKeyPress(" ") },
                modifier = Modifier
                    .width(180.dp)
                    .height(40.dp),
                shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
                colors = ButtonDefaults.colors(
                    containerColor = TeveSurfaceVariant,
                    contentColor = Color.White,
                    focusedContainerColor = TevePurpleLight,
                    focusedContentColor = Color.White
                ),
                content = { Text("ESPACIO", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            )

            // onConfirm carries the parent's validation; this button only triggers it.
            Button(
                onClick = onConfirm,
                modifier = Modifier
                    .width(160.dp)
                    .height(40.dp),
                shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
                colors = ButtonDefaults.colors(
                    containerColor = TevePurplePrimary,
                    contentColor = Color.White,
                    focusedContainerColor = Color.White,
                    focusedContentColor = Color.Black
                ),
                content = { Text("ENTRAR", fontSize = 14.sp, fontWeight = FontWeight.Black) }
            )
        }
    }
}

/**
 * Teclado numérico interactivo para ingresar el número de teléfono y el código de verificación.
 */
@Composable
fun TvNumericKeypad(
    onKeyPress: (String) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit
) {
    // "⌫" is handled as backspace and "C" as clear. Every other label, including "+", is passed
    // to onKeyPress exactly as shown.
    val rowsNumbers = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf("+", "0", "⌫"),
        listOf("C")
    )

    // Five rows of labels. The last row holds only C, which CenterHorizontally centers under the
    // 3-column grid.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        rowsNumbers.forEach { rowKeys ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowKeys.forEach { key ->
                    KeypadButton(
                        text = key,
                        onClick = {
                            when (key) {
                                "⌫" -> onBackspace()
                                "C" -> onClear()
                                else -> onKeyPress(key)
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Square 64 dp key for the numeric pad. It draws any label unchanged and does nothing beyond
 * calling onClick.
 */
@Composable
fun KeypadButton(
    text: String,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier.size(width = 64.dp, height = 64.dp),
        shape = ButtonDefaults.shape(RoundedCornerShape(12.dp)),
        colors = ButtonDefaults.colors(
            containerColor = TeveSurfaceVariant,
            contentColor = Color.White,
            focusedContainerColor = TevePurpleLight,
            focusedContentColor = Color.White
        ),
        content = {
            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                Text(text = text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
    )
}

/**
 * Botón alfanumérico para el teclado virtual en Android TV.
 */
@Composable
fun VirtualKeyButton(
    label: String,
    onClick: () -> Unit
) {
    // Smaller 44 by 40 dp key. A contentPadding of zero stops the button's default padding from
    // squeezing a single glyph out of that width.
    Button(
        onClick = onClick,
        modifier = Modifier
            .size(width = 44.dp, height = 40.dp),
        shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ButtonDefaults.colors(
            containerColor = TeveSurfaceVariant,
            contentColor = Color.White,
            focusedContainerColor = TevePurpleLight,
            focusedContentColor = Color.White
        ),
        contentPadding = PaddingValues(0.dp),
        content = {
            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                Text(text = label, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    )
}
