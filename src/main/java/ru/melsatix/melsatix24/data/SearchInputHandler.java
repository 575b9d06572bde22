/*
 * A one-argument callback for a search field that shares a callback and a MutableState between two
 * kinds. Kind 0 handles the keyboard search action, and other kinds handle text edits.
 */
package ru.melsatix.melsatix24.data;

import androidx.compose.foundation.text.KeyboardActionScope;
import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SearchInputHandler implements Function1 {
    // Selects which lambda body this instance runs.
    public final int kind;
    public final Function1 callback;
    public final MutableState state;

    public SearchInputHandler(Function1 callback, MutableState state, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.state = state;
    }

    @Override
    public final Object invoke(Object o) {
        switch (kind) {
            case 0:
                {
                    // The argument type follows the kind, a KeyboardActionScope here and a String
                    // otherwise; a mismatch fails the cast.
                    KeyboardActionScope scope = (KeyboardActionScope) o;
                    NewsModuleKt.onKeyboardSearch(callback, state, scope);
                    return Unit.INSTANCE;
                }
            default:
                {
                    String s = (String) o;
                    NewsModuleKt.onSearchTextChange(callback, state, s);
                    return Unit.INSTANCE;
                }
        }
    }
}
