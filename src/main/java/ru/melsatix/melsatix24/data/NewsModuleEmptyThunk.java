package ru.melsatix.melsatix24.data;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A no-argument callback that runs doNothing and returns Unit.
 */
public final class NewsModuleEmptyThunk implements Function0 {
    @Override
    public final Object invoke() {
        NewsModuleKt.doNothing();
        return Unit.INSTANCE;
    }
}
