/*
 * Recompose lambda shared by three screens; variant picks whether it calls SettingsScreen,
 * CategoryItem or ZoomableImageDialog again with its two captured values and the Composer passed
 * in. The captured values are kept as plain Objects, so each branch casts them to the types its
 * screen takes. If variant and the stored values don't match, the call fails only at run time with
 * a ClassCastException.
 */
package ru.melsatix.melsatix24;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import ru.melsatix.melsatix24.data.Category;
import ru.melsatix.melsatix24.data.NewsModuleKt;

public final class NewsComposable implements Function2 {
    // 0 settings screen, 1 category item, 2 zoomable image dialog
    public final int variant;
    public final Object primary;
    public final Object secondary;
    public final int changed;

    /**
     * Stores primary and secondary in the order given. For variant 0 both must be Function0; for
     * variant 1, primary must be a Category and secondary a Function1.
     */
    public NewsComposable(Object primary, Function secondary, int changed, int variant) {
        this.variant = variant;
        this.primary = primary;
        this.secondary = secondary;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (variant) {
            case 0:
                Function0 onBack = (Function0) this.primary;
                Function0 onEnableNotifications = (Function0) this.secondary;
                Composer composer = (Composer) obj;
                // Every variant forces recomposition with the stored changed flags.
                MainActivityKt.SettingsScreen(onBack, onEnableNotifications, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 1:
                Category category = (Category) this.primary;
                Function1 onSelect = (Function1) this.secondary;
                Composer composer2 = (Composer) obj;
                int intValue = (Integer) obj2;
                NewsModuleKt.CategoryItem(category, onSelect, composer2, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            default:
                String imageUrl = (String) this.secondary;
                Function0 onDismiss = (Function0) this.primary;
                Composer composer3 = (Composer) obj;
                int intValue2 = (Integer) obj2;
                NewsModuleKt.ZoomableImageDialog(imageUrl, onDismiss, composer3, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
        }
    }

    /**
     * Fixes variant 2 and reverses the storage order: the callback goes into primary and the image
     * URL into secondary, which is where the default branch reads them.
     */
    public NewsComposable(String imageUrl, int changed, Function0 onDismiss) {
        this.variant = 2;
        this.secondary = imageUrl;
        this.primary = onDismiss;
        this.changed = changed;
    }
}
