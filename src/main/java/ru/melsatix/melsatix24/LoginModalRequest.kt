/*
 * Runs window.openLoginModal() in the held WebView when a login was requested, then clears the
 * flag; with no WebView held, the request stays pending for a later call.
 */
package ru.melsatix.melsatix24

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal fun openLoginModalIfRequested(
    webViewHolder: MutableState<WebView?>,
    loginRequested: MutableState<Boolean>
) {
    val webView = webViewHolder.value
    if (loginRequested.value && webView != null) {
        webView.evaluateJavascript("window.openLoginModal()", null)
        loginRequested.value = false
    }
}
