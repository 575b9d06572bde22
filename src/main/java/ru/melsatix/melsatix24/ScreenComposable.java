/*
 * Holds every argument of one WebViewScreen call and replays that call each time Compose invokes
 * it with a Composer. The screen is then rebuilt with the same launchers, callbacks, database and
 * menu state. Nothing is computed here; the references are kept from construction and handed back
 * unchanged on every recomposition.
 */
package ru.melsatix.melsatix24;

import androidx.activity.result.ActivityResultLauncher;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import ru.melsatix.melsatix24.data.AppDatabase;

/**
 * Recompose lambda that calls WebViewScreen again with all of its captured arguments.
 */
public final class ScreenComposable implements Function2 {
    // Selects the action; every variant currently does the same work
    public final int variant;
    public final String cardJs;
    public final ActivityResultLauncher catalogImportLauncher;
    public final Function1 onOpenProduct;
    public final Function1 onSelectCatalogCategory;
    public final Function1 navigationStrategy;
    /**
     * Passed on to WebViewScreen as a Function2 and never called here.
     */
    public final Function2 content;
    public final ActivityResultLauncher resultLauncher;
    public final Function0 onApplyCatalogFilters;
    public final AppDatabase database;
    /**
     * Because this is a MutableState, WebViewScreen reads its current value on each call rather
     * than a value fixed at construction.
     */
    public final MutableState menuItem;
    /**
     * Flags from the original call. On each invoke their lowest bit is set and they go through
     * updateChangedFlags before they are reused.
     */
    public final int changed;

    /**
     * Parameters arrive in WebViewScreen's own order, with changed and variant appended at the
     * end.
     */
    public ScreenComposable(String cardJs, ActivityResultLauncher catalogImportLauncher, Function1 onOpenProduct,
            Function1 onSelectCatalogCategory, Function1 navigationStrategy, Function2 content,
            ActivityResultLauncher resultLauncher, Function0 onApplyCatalogFilters, AppDatabase database,
            MutableState menuItem, int changed, int variant) {
        this.variant = variant;
        this.cardJs = cardJs;
        this.catalogImportLauncher = catalogImportLauncher;
        this.onOpenProduct = onOpenProduct;
        this.onSelectCatalogCategory = onSelectCatalogCategory;
        this.navigationStrategy = navigationStrategy;
        this.content = content;
        this.resultLauncher = resultLauncher;
        this.onApplyCatalogFilters = onApplyCatalogFilters;
        this.database = database;
        this.menuItem = menuItem;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (variant) {
            default:
                // Only the Composer argument is used; the second invoke argument is ignored.
                Composer composer = (Composer) obj;
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changed | 1);
                // The arguments must stay in WebViewScreen's parameter order, because many of them
                // share the same Function or launcher type and a swap would still compile.
                MainActivityKt.WebViewScreen(this.cardJs, this.catalogImportLauncher, this.onOpenProduct, this.onSelectCatalogCategory,
                        this.navigationStrategy, this.content, this.resultLauncher, this.onApplyCatalogFilters, this.database,
                        this.menuItem, composer, updateChangedFlags);
                break;
        }
        return Unit.INSTANCE;
    }
}
