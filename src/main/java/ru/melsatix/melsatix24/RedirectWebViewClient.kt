/*
 * Intercepts every navigation the WebView offers it and reloads the target itself with headers
 * from buildHeaders, returning true so the WebView's own load is dropped.
 */
package ru.melsatix.melsatix24

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class RedirectWebViewClient(
    private val context: Context
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        val targetUrl = request?.url.toString()
        view?.loadUrl(targetUrl, buildHeaders(context, true))
        return true
    }
}
