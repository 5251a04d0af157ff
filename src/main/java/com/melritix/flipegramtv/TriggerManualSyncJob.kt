/*
 * Standalone suspend steps that mutate caller-owned objects: one builds a text classification
 * session and stores it on its selection-behaviors object, one sets a Compose color state to the
 * theme purple.
 */
package com.melritix.flipegramtv

import androidx.compose.foundation.text.selection.PlatformSelectionBehaviorsImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.core.os.HandlerCompat.Api28Impl
import com.melritix.flipegramtv.ui.theme.TevePurplePrimary
import kotlin.jvm.internal.Ref

suspend fun newItemsStep(totalNewItems: Ref.IntRef) {}

suspend fun textClassificationSessionStep(impl: PlatformSelectionBehaviorsImpl) {
        // Replaces any session impl already holds, building it from impl's current context and
        // selectedTextType.
        impl.textClassificationSession = Api28Impl.createTextClassificationSession(
            impl.context,
            impl.selectedTextType,
        )
    }

suspend fun focusGlowColorStep(state: MutableState<Color>) {
                // Writing a MutableState notifies Compose, so composables reading this color
                // recompose.
                state.value = TevePurplePrimary
            }
