/*
 * Recompose lambda that calls PullToRefreshWebView again with the modifier, the two flags, the
 * refresh callback and the WebView factory it captured when built. Compose supplies the Composer
 * for each call.
 */
package ru.melsatix.melsatix24;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class MainComposableUpdate implements Function2 {
    public final Modifier modifier;
    public final boolean enabled;
    public final boolean refreshing;
    public final Function0 onRefresh;
    public final Function1 webViewFactory;
    public final int changed;

    public MainComposableUpdate(Modifier modifier, boolean enabled, boolean refreshing, Function0 onRefresh, Function1 webViewFactory, int changed) {
        this.modifier = modifier;
        this.enabled = enabled;
        this.refreshing = refreshing;
        this.onRefresh = onRefresh;
        this.webViewFactory = webViewFactory;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        // The lowest bit of the stored flags is set, and updateChangedFlags then turns them into
        // the flags for this new call. The second invoke argument is never read.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changed | 1);
        MainActivityKt.PullToRefreshWebView(this.modifier, this.enabled, this.refreshing, this.onRefresh, this.webViewFactory, composer, updateChangedFlags);
        return Unit.INSTANCE;
    }
}
