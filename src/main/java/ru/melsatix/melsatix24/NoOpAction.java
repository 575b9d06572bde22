/*
 * Function0 that does nothing and returns Unit, for callbacks that need no action.
 */
package ru.melsatix.melsatix24;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class NoOpAction implements Function0 {
    @Override
    public final Object invoke() {
        return Unit.INSTANCE;
    }
}
