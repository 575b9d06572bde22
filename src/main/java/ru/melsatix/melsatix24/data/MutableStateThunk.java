package ru.melsatix.melsatix24.data;

import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function0;

/**
 * Kinds 0 to 7 pick a specific state update; every other value, including negatives, falls through
 * to clearState.
 */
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
            case 0:
                return NewsModuleKt$NewsCard$4.updateState(state);
            case 1:
                return NewsModuleKt$SearchWithCategoryDrawer$3$1.updateState(state);
            case 2:
                return NewsModuleKt$ZoomableImage$1$3.updateState(state);
            case 3:
                return NewsModuleKt.showOverlay(state);
            case 4:
                return NewsModuleKt.hideOverlay(state);
            case 5:
                return NewsModuleKt.expandState(state);
            case 6:
                return NewsModuleKt.collapseState(state);
            case 7:
                return NewsModuleKt.toggleState(state);
            default:
                return NewsModuleKt.clearState(state);
        }
    }
}
