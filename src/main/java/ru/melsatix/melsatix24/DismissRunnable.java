/*
 * Runnable that clears two shared Compose states when run: drawerState is set to false through
 * setVisibleFlag, then visibleState is set to false only if readBoolState reports it true.
 */
package ru.melsatix.melsatix24;

import androidx.compose.runtime.MutableState;

public final class DismissRunnable implements Runnable {
    // Selects the action; every variant currently does the same work
    public final int variant;
    public final MutableState drawerState;
    public final MutableState visibleState;

    public DismissRunnable(MutableState drawerState, MutableState visibleState, int variant) {
        this.variant = variant;
        this.drawerState = drawerState;
        this.visibleState = visibleState;
    }

    @Override
    public final void run() {
        switch (variant) {
            default:
                MainActivityKt.setVisibleFlag(this.drawerState, false);
                // Reading the state first skips the write when visibleState is already false, so
                // no change is recorded for it.
                if (MainActivityKt.readBoolState(this.visibleState)) {
                    this.visibleState.setValue(false);
                }
                break;
        }
    }
}
