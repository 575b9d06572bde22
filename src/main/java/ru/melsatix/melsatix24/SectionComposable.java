package ru.melsatix.melsatix24;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Recompose lambda that calls MoreMenu again with the captured field arguments.
 */
public final class SectionComposable implements Function2 {
    // Selects the action; every variant currently does the same work
    public final int variant;
    public final boolean enabled;
    public final Function0 onValueChange;
    public final MutableState errorState;
    public final String label;
    public final Function1 onStatus;
    public final MutableState valueState;
    public final String hint;
    public final int changed;

    public SectionComposable(boolean enabled, Function0 onValueChange, MutableState errorState, String label, Function1 onStatus,
            MutableState valueState, String hint, int changed, int variant) {
        this.variant = variant;
        this.enabled = enabled;
        this.onValueChange = onValueChange;
        this.errorState = errorState;
        this.label = label;
        this.onStatus = onStatus;
        this.valueState = valueState;
        this.hint = hint;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (variant) {
            default:
                Composer composer = (Composer) obj;
                // Bit 1 forces recomposition of the restarted group; updateChangedFlags then
                // remaps the caller's remaining flags.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changed | 1);
                // Argument order must match MoreMenu exactly, because the two MutableState
                // and the two String parameters can be swapped without a compile error.
                MainActivityKt.MoreMenu(this.enabled, this.onValueChange, this.errorState, this.label, this.onStatus,
                        this.valueState, this.hint, composer, updateChangedFlags);
                break;
        }
        return Unit.INSTANCE;
    }
}
