/*
 * A no-argument callback that applies one of several state operations to a single captured
 * MutableState, chosen by kind; every branch returns Unit.
 */
package ru.melsatix.melsatix24.data;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MutableStateThunk implements Function0 {
    // Selects which lambda body this instance runs.
    public final int kind;
    public final MutableState state;

    public MutableStateThunk(MutableState state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            // Kinds 2 and 3 both show the overlay, and kinds 1 and 5 both expand, so these pairs
            // of kinds act alike.
            case 0:
                // Only kind 0 goes through NewsCardItemContent; the other kinds go through
                // NewsModuleKt.
                NewsCardItemContent.openImageDialog(state);
                return Unit.INSTANCE;
            case 1:
                NewsModuleKt.expandState(state);
                return Unit.INSTANCE;
            case 2:
                NewsModuleKt.showOverlay(state);
                return Unit.INSTANCE;
            case 3:
                NewsModuleKt.showOverlay(state);
                return Unit.INSTANCE;
            case 4:
                NewsModuleKt.hideOverlay(state);
                return Unit.INSTANCE;
            case 5:
                NewsModuleKt.expandState(state);
                return Unit.INSTANCE;
            case 6:
                NewsModuleKt.collapseState(state);
                return Unit.INSTANCE;
            case 7:
                NewsModuleKt.toggleState(state);
                return Unit.INSTANCE;
            // Kind 8, any larger kind and any negative kind clear the state.
            default:
                NewsModuleKt.clearState(state);
                return Unit.INSTANCE;
        }
    }
}
