/*
 * Runnable that writes a fixed boolean into flagState. Only when that boolean is true does it also
 * reset two companion states, so turning the flag on always starts from a cleared selection.
 */
package ru.melsatix.melsatix24;

import androidx.compose.runtime.MutableState;

public final class FlagStateRunnable implements Runnable {
    // Selects the action; every variant currently does the same work
    public final int variant;
    public final boolean value;
    public final MutableState flagState;
    public final MutableState secondaryState;
    public final MutableState selectedState;

    public FlagStateRunnable(boolean value, MutableState flagState, MutableState secondaryState, MutableState selectedState, int variant) {
        this.variant = variant;
        this.value = value;
        this.flagState = flagState;
        this.secondaryState = secondaryState;
        this.selectedState = selectedState;
    }

    @Override
    public final void run() {
        switch (variant) {
            default:
                this.flagState.setValue(Boolean.valueOf(value));
                // A true value sets secondaryState to false through setSecondaryFlag and sets
                // selectedState to null; a false value leaves both as they were.
                if (value) {
                    MainActivityKt.setSecondaryFlag(this.secondaryState, false);
                    this.selectedState.setValue(null);
                }
                break;
        }
    }
}
