/*
 * A no-argument callback that shares a captured news entity through NewsCardItemContent.shareNews,
 * using a captured Context, and returns Unit.
 */
package ru.melsatix.melsatix24.data;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ContextNewsThunk implements Function0 {
    // Selects which lambda body this instance runs.
    public final int kind;
    public final Context context;
    public final NewsEntity entity;

    public ContextNewsThunk(Context context, NewsEntity entity, int kind) {
        this.kind = kind;
        this.context = context;
        this.entity = entity;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            // Kind 0 and every other kind make the same call, so the kind value does not change
            // what runs.
            case 0:
                NewsCardItemContent.shareNews(context, entity);
                return Unit.INSTANCE;
            default:
                NewsCardItemContent.shareNews(context, entity);
                return Unit.INSTANCE;
        }
    }
}
