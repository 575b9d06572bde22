/*
 * Function0 that writes to one captured MutableState, with variant choosing the write. Variant 0
 * sets false directly, 1 and 2 set false or true through setSecondaryFlag, and any other value
 * stores null.
 */
package ru.melsatix.melsatix24;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StateAction implements Function0 {
    public final int variant;
    public final MutableState state;

    public StateAction(MutableState state, int variant) {
        this.variant = variant;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        switch (variant) {
            case 0:
                this.state.setValue(Boolean.FALSE);
                break;
            case 1:
                MainActivityKt.setSecondaryFlag(this.state, false);
                break;
            case 2:
                MainActivityKt.setSecondaryFlag(this.state, true);
                break;
            default:
                // Storing null requires the state to be one whose type accepts null.
                this.state.setValue(null);
                break;
        }
        return Unit.INSTANCE;
    }
}
