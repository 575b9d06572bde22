package ru.melsatix.melsatix24;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Recompose lambda that calls ProfileScreen again with its captured profileId value and
 * onClose callback.
 */
public final class ButtonComposable implements Function2 {
    public final int profileId;
    public final Function0 onClose;
    public final int changed;

    public ButtonComposable(int profileId, int changed, Function0 onClose) {
        this.profileId = profileId;
        this.onClose = onClose;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
        // The profileId value goes first, which is ProfileScreen's own parameter order.
        MainActivityKt.ProfileScreen(this.profileId, this.onClose, composer, updateChangedFlags);
        return Unit.INSTANCE;
    }
}
