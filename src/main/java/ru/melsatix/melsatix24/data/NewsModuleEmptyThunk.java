package ru.melsatix.melsatix24.data;

import kotlin.jvm.functions.Function0;

/**
 * A no-argument callback whose result is whatever doNothing returns.
 */
public final class NewsModuleEmptyThunk implements Function0 {
    @Override
    public final Object invoke() {
        return NewsModuleKt.doNothing();
    }
}
