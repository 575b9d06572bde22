/*
 * A one-argument callback whose kind decides how its argument is read. Kinds 0 and 1 treat it as a
 * Context and return the view built for the stored news entity; other kinds treat it as a String
 * and write it into the stored state.
 */
package ru.melsatix.melsatix24.data;

import android.content.Context;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ContextOrStateHandler implements Function1 {
    // Selects which lambda body this instance runs.
    public final int kind;
    // A NewsEntity for kinds 0 and 1, otherwise a MutableState.
    public final Object target;

    public ContextOrStateHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object o) {
        switch (kind) {
            case 0:
                {
                    NewsEntity entity = (NewsEntity) this.target;
                    // The built view is returned instead of Unit, so callers of kinds 0 and 1
                    // receive a value.
                    return NewsCardItemContent.buildContentView((Context) o, entity);
                }
            case 1:
                {
                    NewsEntity entity = (NewsEntity) this.target;
                    return NewsCardItemContent.buildContentView((Context) o, entity);
                }
            default:
                // A non-String argument fails this cast; this branch returns Unit.
                NewsModuleKt.setStateText((MutableState) this.target, (String) o);
                return Unit.INSTANCE;
        }
    }
}
