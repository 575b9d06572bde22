package ru.melsatix.melsatix24;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Recompose lambda that calls ProfileScreen again with its captured screen value and open
 * callback.
 */
public final class ButtonComposable implements Function2 {
    public final int screen;
    public final Function0 onOpen;
    public final int changed;

    public ButtonComposable(int screen, int changed, Function0 onOpen) {
        this.screen = screen;
        this.onOpen = onOpen;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
        // The screen value goes first, which is ProfileScreen's own parameter order.
        MainActivityKt.ProfileScreen(this.screen, this.onOpen, composer, updateChangedFlags);
        return Unit.INSTANCE;
    }
}
