/*
 * Recompose lambda that calls LoadingSpinner again with its captured modifier and size, the
 * Composer it is given, and the stored changed flags refreshed through updateChangedFlags.
 */
package ru.melsatix.melsatix24;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SpacerComposable implements Function2 {
    public final Modifier modifier;
    public final float loadingSpinnerSize;
    public final int changed;

    public SpacerComposable(Modifier modifier, float loadingSpinnerSize, int changed) {
        this.modifier = modifier;
        this.loadingSpinnerSize = loadingSpinnerSize;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
        // The trailing 0 goes in as LoadingSpinner's last int argument on every call, whatever the
        // stored fields hold.
        MainActivityKt.LoadingSpinner(this.modifier, this.loadingSpinnerSize, composer, updateChangedFlags, 0);
        return Unit.INSTANCE;
    }
}
