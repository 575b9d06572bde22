package ru.melsatix.melsatix24;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Callback that runs one activity action chosen by variant.
 */
public final class MainActionFunction implements Function0 {
    public final int variant;
    public final Object target;

    public MainActionFunction(Object target, int variant) {
        this.variant = variant;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        Unit result = Unit.INSTANCE;
        Object obj = this.target;
        switch (variant) {
            case 0:
                ((MainActivity) obj).permissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
                break;
            case 1:
                MainActivityKt.sendPushToken((MainActivity) obj, null);
                break;
            default:
                ((Function0) obj).invoke();
                break;
        }
        return result;
    }
}
