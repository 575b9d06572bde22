/*
 * Lets page JavaScript turn pull-to-refresh on or off; the call arrives off the main thread, so
 * the Compose flag is written on the activity's UI thread.
 */
package ru.melsatix.melsatix24

import android.app.Activity
import android.content.Context

class PullToRefreshBridge(
    private val context: Context,
    private val pullToRefreshState: androidx.compose.runtime.MutableState<Boolean>
) {
    @android.webkit.JavascriptInterface
    fun setPullToRefreshEnabled(enabled: Boolean) {
        val activity = context as? Activity
        activity?.runOnUiThread {
            pullToRefreshState.value = enabled
        }
    }
}
