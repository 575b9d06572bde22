/*
 * Does one of three jobs, picked by kind, over one shared state: it stores a screen name, handles
 * a button click, or, for any other kind, wraps the View held in state in a full-size FrameLayout
 * built from the given Context. A button with a blank label is not clicked; instead, the state is
 * set to true.
 */
package ru.melsatix.melsatix24

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.compose.runtime.MutableState
import ru.melsatix.melsatix24.data.ButtonData

internal class ScreenStateHandler(private val kind: Int, private val state: MutableState<Any?>) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? = when (kind) {
        KIND_SCREEN -> {
            state.value = value as String
        }
        KIND_CLICK -> {
            val button = value as ButtonData
            if (button.label.isBlank()) state.setBoolState(true) else button.onClick()
        }
        else -> {
            val frame = FrameLayout(value as Context)
            frame.addView(state.value as View, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            frame
        }
    }

    companion object {
        internal const val KIND_SCREEN: Int = 0
        internal const val KIND_CLICK: Int = 1
    }
}
