/*
 * Function0 whose variant picks one small UI action. Variants 0 to 3 write the same tab title into
 * both target and holder, so the two MutableStates stay in step. Variant 4 sets the holder flag
 * through setNotifyFlag and reloads the WebView in target if there is one. Variant 5 flips the
 * activity between sensor portrait and sensor landscape. Holder's type depends on variant: it is a
 * MutableState for 0 to 4 and an Activity for 5, and each constructor serves one of these groups.
 */
package ru.melsatix.melsatix24;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.webkit.WebView;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class TabAction implements Function0 {
    // 0-3 select a tab, 4 reloads the page, 5 toggles the screen orientation
    public final int variant;
    public final Object holder;
    public final MutableState target;

    /**
     * Builds only the orientation action. At invoke time target must hold a non-null value for the
     * orientation to change; that value is checked against null and not otherwise read.
     */
    public TabAction(Activity activity, MutableState target) {
        this.variant = 5;
        this.holder = activity;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (variant) {
            case 0:
                this.target.setValue("Новости");
                ((MutableState) this.holder).setValue("Новости");
                break;
            case 1:
                this.target.setValue("Товары");
                ((MutableState) this.holder).setValue("Товары");
                break;
            case 2:
                this.target.setValue("Такси");
                ((MutableState) this.holder).setValue("Такси");
                break;
            case 3:
                this.target.setValue("Доставка");
                ((MutableState) this.holder).setValue("Доставка");
                break;
            case 4:
                MainActivityKt.setNotifyFlag((MutableState) this.holder, true);
                WebView webView = (WebView) this.target.getValue();
                if (webView != null) {
                    webView.reload();
                    break;
                }
                break;
            default:
                Activity activity = (Activity) this.holder;
                if (activity != null && this.target.getValue() != null) {
                    // A landscape screen requests sensor portrait and any other requests sensor
                    // landscape.
                    activity.setRequestedOrientation(
                            activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
                }
                break;
        }
        return Unit.INSTANCE;
    }

    /**
     * Used for variants 0 to 4, where holder must be a MutableState; passing 5 here would make the
     * Activity cast in invoke fail.
     */
    public TabAction(MutableState target, MutableState holder, int variant) {
        this.variant = variant;
        this.target = target;
        this.holder = holder;
    }
}
