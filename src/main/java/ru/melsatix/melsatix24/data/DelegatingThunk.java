/*
 * A no-argument callback that forwards a captured Function0 to one of two NewsModuleKt helpers,
 * chosen by kind.
 */
package ru.melsatix.melsatix24.data;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DelegatingThunk implements Function0 {
    // Selects which lambda body this instance runs.
    public final int kind;
    public final Function0 function;

    public DelegatingThunk(int kind, Function0 function) {
        this.kind = kind;
        this.function = function;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                NewsModuleKt.invokeAction(function);
                return Unit.INSTANCE;
            default:
                // Other kinds return this helper's result, while kind 0 always returns Unit.
                return NewsModuleKt.invokeIfPresent(function);
        }
    }
}
