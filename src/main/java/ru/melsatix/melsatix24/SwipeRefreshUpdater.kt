/*
 * Copies the enabled and refreshing flags captured at construction onto an existing
 * SwipeRefreshLayout.
 */
package ru.melsatix.melsatix24

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class SwipeRefreshUpdater(
    private val enabled: Boolean,
    private val refreshing: Boolean,
) : Function1<SwipeRefreshLayout, Unit> {
    override fun invoke(refresh: SwipeRefreshLayout) {
        refresh.isEnabled = enabled
        refresh.isRefreshing = refreshing
    }
}
