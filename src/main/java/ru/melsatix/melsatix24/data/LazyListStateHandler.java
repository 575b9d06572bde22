/*
 * A one-argument callback built around three shared MutableStates plus one extra value. The
 * constructor that is used fixes the kind, and with it what extra holds and what argument invoke
 * expects. Kind 0 takes a GraphicsLayerScope for the zoom transform, kind 1 takes a String query,
 * and kind 2 takes a LazyListScope for building the news list.
 */
package ru.melsatix.melsatix24.data;

import androidx.compose.foundation.lazy.LazyListScope;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.compose.ui.graphics.GraphicsLayerScope;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class LazyListStateHandler implements Function1 {
    // Selects which lambda body this instance runs; set by the chosen constructor.
    public final int kind;
    public final MutableState firstState;
    public final MutableState secondState;
    public final MutableState thirdState;
    // A State for kind 0, a MutableState for kind 1, a Function1 for kind 2.
    public final Object extra;

    /**
     * Overloads are picked by static type. Four MutableState arguments choose this kind-1
     * constructor, so a kind-0 instance needs its third argument typed as State.
     */
    public LazyListStateHandler(MutableState firstState, MutableState secondState, MutableState thirdState, MutableState extra) {
        kind = 1;
        this.firstState = firstState;
        this.secondState = secondState;
        this.thirdState = thirdState;
        this.extra = extra;
    }

    @Override
    public final Object invoke(Object o) {
        // An argument of the wrong type for the kind fails its cast with ClassCastException.
        switch (kind) {
            case 0:
                {
                    State extraState = (State) this.extra;
                    GraphicsLayerScope scope = (GraphicsLayerScope) o;
                    // Each forward keeps its constructor's parameter order; for example, extra
                    // sits here between secondState and thirdState.
                    ZoomableImageDialogContentKt.applyZoomTransform(firstState, secondState, extraState, thirdState, scope);
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    MutableState extraState = (MutableState) this.extra;
                    String s = (String) o;
                    NewsModuleKt.onQueryChange(firstState, secondState, this.thirdState, extraState, s);
                    return Unit.INSTANCE;
                }
            default:
                {
                    Function1 callback = (Function1) this.extra;
                    LazyListScope scope = (LazyListScope) o;
                    // Here callback sits second, matching the kind-2 constructor's parameter
                    // order.
                    NewsModuleKt.buildNewsList(firstState, callback, secondState, thirdState, scope);
                    return Unit.INSTANCE;
                }
        }
    }

    public LazyListStateHandler(MutableState firstState, MutableState secondState, State extra, MutableState thirdState) {
        kind = 0;
        this.firstState = firstState;
        this.secondState = secondState;
        this.extra = extra;
        this.thirdState = thirdState;
    }

    public LazyListStateHandler(MutableState firstState, Function1 extra, MutableState secondState, MutableState thirdState) {
        kind = 2;
        this.firstState = firstState;
        this.extra = extra;
        this.secondState = secondState;
        this.thirdState = thirdState;
    }
}
