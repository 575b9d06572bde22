/*
 * Wraps a WebView made by createWebView in a SwipeRefreshLayout that fills its parent. The pull
 * gesture runs onRefresh through RefreshCallbacks, which therefore receives a function as its
 * target.
 */
package ru.melsatix.melsatix24

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class SwipeRefreshFactory(
    private val enabled: Boolean,
    private val createWebView: Function1<Context, WebView>,
    private val onRefresh: Function0<Unit>,
) : Function1<Context, SwipeRefreshLayout> {
    override fun invoke(context: Context): SwipeRefreshLayout {
        val refresh = SwipeRefreshLayout(context)
        refresh.isEnabled = enabled
        refresh.setOnRefreshListener(RefreshCallbacks(onRefresh))
        // The value is an opaque ARGB colour, and the Long literal is narrowed with toInt because
        // it exceeds Int.MAX_VALUE.
        refresh.setColorSchemeColors(0xFFFF9800.toInt())
        refresh.addView(createWebView(context), ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return refresh
    }
}
