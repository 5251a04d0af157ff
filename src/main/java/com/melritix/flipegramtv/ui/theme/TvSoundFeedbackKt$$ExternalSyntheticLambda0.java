/*
 * Implements several composable pieces behind one Function3, picked by classId. Branch 0 takes a
 * Modifier and returns it extended with two remembered callbacks tied to the current View. Every
 * other branch reads a RowScopeInstance, a Composer and an Integer of changed flags, then either
 * draws row content (a cancel label, bold labels, or a back arrow with a label) or skips it. Any
 * classId outside 0 to 6 runs the default branch.
 */
package com.melritix.flipegramtv.ui.theme;

import android.view.View;

import androidx.appcompat.app.ResourcesFlusher;
import androidx.compose.foundation.layout.OffsetKt;
import androidx.compose.foundation.layout.RowScopeInstance;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.runtime.BroadcastFrameClock$withFrameNanos$2$1;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.Composer$Companion;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.NeverEqualPolicy;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.Modifier$Companion;
import androidx.compose.ui.focus.FocusTraversalKt;
import androidx.compose.ui.input.key.Key_androidKt;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;
import androidx.compose.ui.text.font.FontWeight;
import androidx.room.RoomDatabase$$ExternalSyntheticLambda3;
import androidx.tv.material3.IconKt;
import androidx.tv.material3.TextKt;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

public final class TvSoundFeedbackKt$$ExternalSyntheticLambda0 implements Function3 {
    /**
     * Set once in the constructor and never changed, so an instance always runs the same branch;
     * e.g. instances made with 3 always draw the back-arrow row.
     */
    public final int classId;

    public final Object invoke(Object obj, Object obj2, Object obj3) {
        // Shared by every branch as the empty Modifier that the size, width, focus and key
        // modifiers are built on.
        Modifier$Companion companion = Modifier$Companion.$$INSTANCE;
        switch (this.classId) {
            case 0: {
                // Attaches focus and key handlers bound to the current view
                Modifier modifier = (Modifier) obj;
                Composer composer = (Composer) obj2;
                modifier.getClass();
                // The cast assumes the runtime composer is a ComposerImpl; any other Composer
                // implementation would throw ClassCastException.
                ComposerImpl composerImpl = (ComposerImpl) composer;
                // Opens the outer replace group. The three end(false) calls below close the two
                // inner groups and then this one, so any added return or branch in between must
                // keep the start/end pairs balanced.
                composerImpl.startReplaceGroup(529190982);
                // Reads the View provided through LocalView for this composition; both remembered
                // callbacks are built around it.
                View view = (View) composerImpl.consume(AndroidCompositionLocals_androidKt.LocalView);
                composerImpl.startReplaceGroup(-1696303837);
                // changedInstance is true when the View is not the same instance as on the last
                // composition, which forces the callback to be rebuilt.
                boolean changedInstance = composerImpl.changedInstance(view);
                Object rememberedValue = composerImpl.rememberedValue();
                NeverEqualPolicy empty = Composer$Companion.Empty;
                // The cached callback is reused unless the View changed or nothing has been
                // remembered yet (the slot holds Empty). Recomposing with the same View therefore
                // keeps the same function instance.
                if (changedInstance || rememberedValue == empty) {
                    rememberedValue = new RoomDatabase$$ExternalSyntheticLambda3(13, view);
                    composerImpl.updateRememberedValue(rememberedValue);
                }
                Modifier modifier2 = FocusTraversalKt.onFocusChanged(companion, (Function1) rememberedValue);
                // Closes the focus-callback group before the key group opens, keeping the two
                // remembered callbacks in separate groups.
                composerImpl.end(false);
                Modifier then = modifier.then(modifier2);
                composerImpl.startReplaceGroup(-1695857964);
                // The key callback follows the same rebuild rule, in its own group, keyed
                // separately from the focus callback.
                boolean changedInstance2 = composerImpl.changedInstance(view);
                Object rememberedValue2 = composerImpl.rememberedValue();
                if (changedInstance2 || rememberedValue2 == empty) {
                    rememberedValue2 = new BroadcastFrameClock$withFrameNanos$2$1(6, view);
                    composerImpl.updateRememberedValue(rememberedValue2);
                }
                Modifier modifier3 = Key_androidKt.onKeyEvent(
                        companion,
                        (Function1) rememberedValue2
                );
                composerImpl.end(false);
                // Chains the key modifier after the focus one, so the result is the caller's
                // modifier, then focus handling, then key handling.
                Modifier then2 = then.then(modifier3);
                composerImpl.end(false);
                return then2;
            }
            case 1: {
                RowScopeInstance rowScopeInstance = (RowScopeInstance) obj;
                Composer composer = (Composer) obj2;
                // The third argument carries the changed flags; e.g. 16 gives 16 & 17 = 16, so
                // changed is false, while 17 gives 17 and 0 gives 0, both making changed true.
                int intValue = ((Integer) obj3).intValue();
                rowScopeInstance.getClass();
                boolean changed = (intValue & 17) != 16;
                ComposerImpl composerImpl = (ComposerImpl) composer;
                // shouldExecute gets the lowest flag bit and changed, and decides whether to emit
                // the label this pass.
                if (composerImpl.shouldExecute(intValue & 1, changed)) {
                    // Draws the plain cancel label with no size or weight given, unlike the bold
                    // 15 sp labels of the other text branches.
                    TextKt.Text_fLXpl1I(
                            "Cancelar",
                            null,
                            0L,
                            0L,
                            null,
                            null,
                            0L,
                            null,
                            0L,
                            0,
                            false,
                            0,
                            null,
                            null,
                            composerImpl,
                            6,
                            0,
                            65534
                    );
                } else {
                    // Skipping leaves this group's earlier content in place, so the label is not
                    // redrawn on this pass.
                    composerImpl.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            case 2: {
                RowScopeInstance rowScopeInstance = (RowScopeInstance) obj;
                Composer composer = (Composer) obj2;
                int intValue = ((Integer) obj3).intValue();
                rowScopeInstance.getClass();
                // Same flag test as branch 1: changed is false only when the bits masked by 17
                // equal exactly 16.
                boolean changed = (intValue & 17) != 16;
                ComposerImpl composerImpl = (ComposerImpl) composer;
                if (composerImpl.shouldExecute(intValue & 1, changed)) {
                    // Bold weight and 15 sp are the only styling passed; branches 4, 5, 6 and the
                    // default use the same pair with different text.
                    FontWeight fontWeight = FontWeight.Bold;
                    TextKt.Text_fLXpl1I(
                            "\ud83d\ude80 ABRIR CON VLC",
                            null,
                            0L,
                            ResultKt.getSp(15),
                            fontWeight,
                            null,
                            0L,
                            null,
                            0L,
                            0,
                            false,
                            0,
                            null,
                            null,
                            composerImpl,
                            199686,
                            0,
                            65494
                    );
                } else {
                    composerImpl.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            case 3: {
                RowScopeInstance rowScopeInstance = (RowScopeInstance) obj;
                Composer composer = (Composer) obj2;
                int intValue = ((Integer) obj3).intValue();
                rowScopeInstance.getClass();
                boolean changed = (intValue & 17) != 16;
                ComposerImpl composerImpl = (ComposerImpl) composer;
                if (composerImpl.shouldExecute(intValue & 1, changed)) {
                    // Draws a size-18 back arrow with the content description "Volver", then a
                    // width-6 spacer and a 13 sp SemiBold label, side by side in that order within
                    // the row.
                    IconKt.Icon_ww6aTOc(
                            ResourcesFlusher.getArrowBack(),
                            "Volver",
                            SizeKt.size_3ABfNKs(companion, 18.0F),
                            0L,
                            composerImpl,
                            432,
                            8
                    );
                    // The spacer is the only gap between icon and text; without it the two would
                    // touch.
                    OffsetKt.Spacer(composerImpl, SizeKt.width_3ABfNKs(companion, 6.0F));
                    TextKt.Text_fLXpl1I(
                            "Volver al Cat\u00e1logo",
                            null,
                            0L,
                            ResultKt.getSp(13),
                            FontWeight.SemiBold,
                            null,
                            0L,
                            null,
                            0L,
                            0,
                            false,
                            0,
                            null,
                            null,
                            composerImpl,
                            199686,
                            0,
                            65494
                    );
                } else {
                    composerImpl.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            case 4: {
                RowScopeInstance rowScopeInstance = (RowScopeInstance) obj;
                Composer composer = (Composer) obj2;
                int intValue = ((Integer) obj3).intValue();
                rowScopeInstance.getClass();
                boolean changed = (intValue & 17) != 16;
                ComposerImpl composerImpl = (ComposerImpl) composer;
                if (composerImpl.shouldExecute(intValue & 1, changed)) {
                    // Same 15 sp bold styling as branch 2 with its own text; the branches are
                    // separate code, so a style change must be made in each one.
                    TextKt.Text_fLXpl1I(
                            "\ud83d\ude80 Abrir en VLC",
                            null,
                            0L,
                            ResultKt.getSp(15),
                            FontWeight.Bold,
                            null,
                            0L,
                            null,
                            0L,
                            0,
                            false,
                            0,
                            null,
                            null,
                            composerImpl,
                            199686,
                            0,
                            65494
                    );
                } else {
                    composerImpl.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            case 5: {
                RowScopeInstance rowScopeInstance = (RowScopeInstance) obj;
                Composer composer = (Composer) obj2;
                int intValue = ((Integer) obj3).intValue();
                rowScopeInstance.getClass();
                boolean changed = (intValue & 17) != 16;
                ComposerImpl composerImpl = (ComposerImpl) composer;
                if (composerImpl.shouldExecute(intValue & 1, changed)) {
                    TextKt.Text_fLXpl1I(
                            "\ud83c\udfac Ver Tr\u00e1iler",
                            null,
                            0L,
                            ResultKt.getSp(15),
                            FontWeight.Bold,
                            null,
                            0L,
                            null,
                            0L,
                            0,
                            false,
                            0,
                            null,
                            null,
                            composerImpl,
                            199686,
                            0,
                            65494
                    );
                } else {
                    composerImpl.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            case 6: {
                RowScopeInstance rowScopeInstance = (RowScopeInstance) obj;
                Composer composer = (Composer) obj2;
                int intValue = ((Integer) obj3).intValue();
                rowScopeInstance.getClass();
                boolean changed = (intValue & 17) != 16;
                ComposerImpl composerImpl = (ComposerImpl) composer;
                if (composerImpl.shouldExecute(intValue & 1, changed)) {
                    TextKt.Text_fLXpl1I(
                            "\ud83d\uddbc\ufe0f Car\u00e1tula",
                            null,
                            0L,
                            ResultKt.getSp(15),
                            FontWeight.Bold,
                            null,
                            0L,
                            null,
                            0L,
                            0,
                            false,
                            0,
                            null,
                            null,
                            composerImpl,
                            199686,
                            0,
                            65494
                    );
                } else {
                    composerImpl.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            // Runs for any classId not matched above, including the 7 used by
            // ComposableSingletons$SeriesDetailScreenKt. A new case for 7 would take those callers
            // away from this label.
            default: {
                RowScopeInstance rowScopeInstance = (RowScopeInstance) obj;
                Composer composer = (Composer) obj2;
                int intValue = ((Integer) obj3).intValue();
                rowScopeInstance.getClass();
                boolean changed = (intValue & 17) != 16;
                ComposerImpl composerImpl = (ComposerImpl) composer;
                if (composerImpl.shouldExecute(intValue & 1, changed)) {
                    TextKt.Text_fLXpl1I(
                            "\u270f\ufe0f Corregir Info",
                            null,
                            0L,
                            ResultKt.getSp(15),
                            FontWeight.Bold,
                            null,
                            0L,
                            null,
                            0L,
                            0,
                            false,
                            0,
                            null,
                            null,
                            composerImpl,
                            199686,
                            0,
                            65494
                    );
                } else {
                    composerImpl.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Takes the branch index with no range check; values 0 to 6 select their own case, and any
     * other value, such as 7 or -1, reaches the default.
     */
    public TvSoundFeedbackKt$$ExternalSyntheticLambda0(int i) {
        this.classId = i;
    }
}
