/*
 * A no-argument callback whose stored kind picks one of two forwards into NewsModuleKt, each given
 * the shared callback and the captured target. Kind 0 passes a Category; every other kind passes a
 * MutableState.
 */
package ru.melsatix.melsatix24.data;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class CategoryOrStateThunk implements Function0 {
    // Selects which lambda body this instance runs.
    public final int kind;
    public final Function1 callback;
    // A Category for kind 0, otherwise a MutableState.
    public final Object target;

    public CategoryOrStateThunk(Function1 callback, Object target, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                {
                    // The cast fails with ClassCastException if a kind-0 instance was built with a
                    // target that is not a Category.
                    Category category = (Category) this.target;
                    NewsModuleKt.invokeCategorySelect(callback, category);
                    return Unit.INSTANCE;
                }
            default:
                {
                    MutableState state = (MutableState) this.target;
                    NewsModuleKt.invokeWithStateValue(callback, state);
                    return Unit.INSTANCE;
                }
        }
    }
}
