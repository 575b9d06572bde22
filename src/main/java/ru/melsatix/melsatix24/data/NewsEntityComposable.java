/*
 * A two-argument composable callback that takes a Composer and an int and reruns either the news
 * card (kind 0) or the news detail dialog (other kinds). Each rerun uses the entity, callback and
 * action it captured, and both branches pass the same captured masks.
 */
package ru.melsatix.melsatix24.data;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class NewsEntityComposable implements Function2 {
    // Selects which lambda body this instance runs.
    public final int kind;
    public final NewsEntity entity;
    public final Function1 callback;
    public final Function0 action;
    /**
     * Compose changed mask from the first call; bit 0 is set and the mask goes through
     * updateChangedFlags on each rerun.
     */
    public final int changed;
    /**
     * Default-argument mask, passed through unchanged on every rerun.
     */
    public final int defaults;

    public NewsEntityComposable(NewsEntity entity, Function1 callback, Function0 action, int changed, int defaults, int kind) {
        this.kind = kind;
        this.entity = entity;
        this.callback = callback;
        this.action = action;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        switch (kind) {
            case 0:
                {
                    // The first argument must be a Composer and the second an Integer, or the
                    // casts fail.
                    Composer composer = (Composer) o;
                    int intValue = (Integer) o1;
                    NewsModuleKt.NewsCard(entity, callback, action, composer, RecomposeScopeImplKt.updateChangedFlags(changed | 1), defaults);
                    return Unit.INSTANCE;
                }
            default:
                {
                    Composer composer = (Composer) o;
                    int intValue = (Integer) o1;
                    NewsModuleKt.NewsDetailDialog(entity, callback, action, composer, RecomposeScopeImplKt.updateChangedFlags(changed | 1), defaults);
                    return Unit.INSTANCE;
                }
        }
    }
}
