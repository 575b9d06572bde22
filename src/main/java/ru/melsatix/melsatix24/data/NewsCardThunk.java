/*
 * A no-argument callback that reports an author click for a captured news entity to a captured
 * callback, through NewsCardItemContent.notifyAuthorClick.
 */
package ru.melsatix.melsatix24.data;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class NewsCardThunk implements Function0 {
    // Selects which lambda body this instance runs.
    public final int kind;
    public final NewsEntity entity;
    public final Function1 callback;

    public NewsCardThunk(NewsEntity entity, Function1 callback, int kind) {
        this.kind = kind;
        this.entity = entity;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            // Both branches make the same call, so the kind value does not change the outcome.
            case 0:
                NewsCardItemContent.notifyAuthorClick(entity, callback);
                return Unit.INSTANCE;
            default:
                NewsCardItemContent.notifyAuthorClick(entity, callback);
                return Unit.INSTANCE;
        }
    }
}
