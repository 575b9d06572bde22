package ru.melsatix.melsatix24

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState

/**
 * Loads the given URL in the current WebView, if there is one, with the app's request headers.
 */
fun launchLoadUrlEffect(
    url: String?,
    webViewState: MutableState<WebView?>,
    context: Context
) {
    // A null url does nothing, and with no WebView yet the call is skipped, so nothing is queued
    // for later.
    if (url != null) {
        webViewState.value?.loadUrl(url, buildHeaders(context, true))
    }
}
