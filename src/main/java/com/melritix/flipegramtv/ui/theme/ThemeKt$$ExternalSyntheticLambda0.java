/*
 * Serves one Function2 for two composable calls, chosen by classId: 0 calls TeveFlipeTheme with
 * the stored flag and content lambda, and any other value calls SelectionToolbarAndHandles with
 * the stored manager and flag. Each constructor fixes classId and fills captured with the type its
 * branch casts it to.
 */
package com.melritix.flipegramtv.ui.theme;

import androidx.compose.foundation.text.BasicTextKt;
import androidx.compose.foundation.text.selection.TextFieldSelectionManager;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.Updater;
import androidx.compose.runtime.internal.ComposableLambdaImpl;

import kotlin.Unit;
import kotlin.UnsignedKt;
import kotlin.jvm.functions.Function2;

public final class ThemeKt$$ExternalSyntheticLambda0 implements Function2 {
    // 0: theme content, 1: text selection toolbar and handles
    public final int classId;
    /**
     * Holds a ComposableLambdaImpl when classId is 0 and a TextFieldSelectionManager otherwise;
     * invoke casts it without checking.
     */
    public final Object captured;
    public final boolean flag;

    /**
     * Always sets classId to 1, so instances from this constructor take the selection branch; the
     * int argument is not stored.
     */
    public ThemeKt$$ExternalSyntheticLambda0(TextFieldSelectionManager manager, boolean z, int i) {
        this.classId = 1;
        this.captured = manager;
        this.flag = z;
    }

    /**
     * Only obj, the composer, is passed on; obj2 is not read by either branch.
     */
    public final Object invoke(Object obj, Object obj2) {
        Unit unit = Unit.INSTANCE;
        switch (this.classId) {
            case 0:
                UnsignedKt.TeveFlipeTheme(
                        this.flag,
                        (ComposableLambdaImpl) this.captured,
                        (Composer) obj,
                        Updater.updateChangedFlags(49)
                );
                return unit;
            default:
                BasicTextKt.SelectionToolbarAndHandles(
                        (TextFieldSelectionManager) this.captured,
                        this.flag,
                        (Composer) obj,
                        Updater.updateChangedFlags(1)
                );
                return unit;
        }
    }

    /**
     * Always sets classId to 0, so instances from this constructor render the theme with the given
     * content lambda.
     */
    public ThemeKt$$ExternalSyntheticLambda0(boolean z, ComposableLambdaImpl composableLambdaImpl, int i) {
        this.classId = 0;
        this.flag = z;
        this.captured = composableLambdaImpl;
    }
}
