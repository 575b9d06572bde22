/*
 * Runnable that, for variants 0 and 1, stores the inverse of a captured flag into a MutableState,
 * and for variant 2 passes the flag and target to oc.a. The flag is fixed at construction, so
 * running it twice writes the same value instead of toggling back.
 */
package ru.melsatix.melsatix24;

import androidx.compose.runtime.MutableState;

import io.appmetrica.analytics.impl.oc;

public final class ToggleRunnable implements Runnable {
    // 0 and 1 invert a boolean state, 2 forwards the flag to the analytics helper
    public final int variant;
    public final Object target;
    public final boolean flag;

    /**
     * Fixes variant 2; the other constructor takes a MutableState and its own variant.
     */
    public ToggleRunnable(oc ocVar, boolean flag) {
        this.variant = 2;
        this.target = ocVar;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (variant) {
            case 0:
                ((MutableState) this.target).setValue(Boolean.valueOf(!flag));
                break;
            case 1:
                ((MutableState) this.target).setValue(Boolean.valueOf(!flag));
                break;
            default:
                oc.a((oc) this.target, flag);
                break;
        }
    }

    public ToggleRunnable(boolean flag, MutableState mutableState, int variant) {
        this.variant = variant;
        this.flag = flag;
        this.target = mutableState;
    }
}
