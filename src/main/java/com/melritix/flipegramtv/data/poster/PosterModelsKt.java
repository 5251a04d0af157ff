package com.melritix.flipegramtv.data.poster;

import android.content.Context;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.Composer$Companion;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.NeverEqualPolicy;
import androidx.compose.runtime.State;
import androidx.compose.runtime.StaticProvidableCompositionLocal;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

import com.melritix.flipegramtv.data.model.MediaItem;

import kotlinx.coroutines.flow.StateFlow;

/**
 * Punto de entrada para obtener el estado de póster desde la UI Compose.
 *
 * Compose recolecta el StateFlow del PosterManager como State: cuando cambia,
 * el composable se recompone y el póster se actualiza.
 */
public final class PosterModelsKt {

    /**
     * changedFlags and defaults are supplied by the Compose compiler. Bit 2 of defaults means the
     * caller omitted priority, which then becomes P2_BACKGROUND.
     */
    public static final State<PosterState> rememberPosterState(
            MediaItem item,
            PosterPriority priority,
            Composer composer,
            int changedFlags,
            int defaults
    ) {
        ComposerImpl composerImpl = (ComposerImpl) composer;
        if ((defaults & 2) != 0) priority = PosterPriority.P2_BACKGROUND;
        StaticProvidableCompositionLocal localContext = AndroidCompositionLocals_androidKt.LocalContext;
        Context current = (Context) composerImpl.consume(localContext);
        // The PosterManager is looked up once per call site and remembered, so getInstance is not
        // repeated on recomposition.
        Object rememberGet = composerImpl.rememberedValue();
        NeverEqualPolicy neverEqualPolicy = Composer$Companion.Empty;
        if (rememberGet == neverEqualPolicy) {
            rememberGet = PosterManager.Companion.getInstance(current);
            composerImpl.updateRememberedValue(rememberGet);
        }
        PosterManager posterManager = (PosterManager) rememberGet;

        // El StateFlow se vuelve a pedir cuando cambia el item o la prioridad
        boolean invalid = composerImpl.changed(item.getId()) | ((((changedFlags & 0x70) ^ 0x30) > 32 && composerImpl.changed(priority.ordinal())) || (changedFlags & 0x30) == 32);
        Object rememberedState = composerImpl.rememberedValue();
        Object obj = rememberedState;
        if (invalid || rememberedState == neverEqualPolicy) {
            StateFlow<PosterState> posterStateFlow = posterManager.getPosterState(item, priority);
            obj = posterStateFlow;
            composerImpl.updateRememberedValue(posterStateFlow);
        }

        StateFlow stateFlow = (StateFlow) obj;

        // Each emission updates the returned State, which triggers recomposition of readers.
        return Updater.collectAsState(stateFlow, composerImpl);
    }
}
