/*
 * A two-argument composable callback that takes a Composer and an int and reruns an image
 * composable for the captured text.
 */
package ru.melsatix.melsatix24.data;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Kind 0 recomposes ZoomableContentImage with the text; any other kind recomposes ZoomableImage
 * with the same arguments.
 */
public final class DelegatingComposable implements Function2 {
    // Selects which lambda body this instance runs.
    public final int kind;
    public final String text;
    /**
     * Compose changed mask captured from the first call and reused on every rerun.
     */
    public final int changed;

    public DelegatingComposable(String text, int changed, int kind) {
        this.kind = kind;
        this.text = text;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        Composer composer = (Composer) o;
        int intValue = (Integer) o1;
        switch (kind) {
            case 0:
                // The captured mask gets bit 0 set and goes through updateChangedFlags before the
                // call. The int argument plays no part, so each rerun passes the same mask.
                NewsModuleKt.ZoomableContentImage(text, composer, RecomposeScopeImplKt.updateChangedFlags(changed | 1));
                return Unit.INSTANCE;
            default:
                NewsModuleKt.ZoomableImage(text, composer, RecomposeScopeImplKt.updateChangedFlags(changed | 1));
                return Unit.INSTANCE;
        }
    }
}
