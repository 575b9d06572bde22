/*
 * A one-argument callback with no captured state. Its kind selects both the argument type and the
 * NewsModuleKt helper: an Offset for kind 0, a Category for kind 2, and an Integer for kinds 1, 3
 * and above.
 */
package ru.melsatix.melsatix24.data;

import androidx.compose.ui.geometry.Offset;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class IndexedIntHandler implements Function1 {
    // Selects which lambda body this instance runs.
    public final int kind;

    public IndexedIntHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object o) {
        switch (kind) {
            case 0:
                // Only kind 0 discards its result and returns Unit.
                NewsModuleKt.consumeOffset((Offset) o);
                return Unit.INSTANCE;
            case 1:
                return NewsModuleKt.slideInOffset((Integer) o);
            case 2:
                return NewsModuleKt.categoryKey((Category) o);
            case 3:
                return NewsModuleKt.slideOutOffset((Integer) o);
            default:
                return NewsModuleKt.initialOffset((Integer) o);
        }
    }
}
