/*
 * Function0 whose variant picks one of three actions on target. Variant 0 asks for the
 * notification permission through the activity's launcher, 1 calls sendPushToken for the activity,
 * and any other value invokes target itself as a Function0.
 */
package ru.melsatix.melsatix24;

import android.Manifest;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MainActionFunction implements Function0 {
    public final int variant;
    public final Object target;

    public MainActionFunction(Object target, int variant) {
        this.variant = variant;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (variant) {
            case 0:
                ((MainActivity) this.target).permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                break;
            case 1:
                MainActivityKt.sendPushToken((MainActivity) this.target, null);
                break;
            default:
                ((Function0) this.target).invoke();
                break;
        }
        return Unit.INSTANCE;
    }
}
