/*
 * Builds a profile WebView with JavaScript and DOM storage, a transparent background and
 * RedirectWebViewClient, then loads the profile page for userId. The client and buildHeaders use
 * the context captured at construction, and the view uses the caller's. The headers are built with
 * true, as for an unauthorized user in the main factory. The view is stored and reported only
 * after loading starts.
 */
package ru.melsatix.melsatix24

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class SimpleProfileWebViewFactory(
    private val userId: Int,
    private val context: Context,
    private val webViewState: MutableState<WebView?>,
    private val onWebViewCreated: Function1<WebView, Unit>,
) : Function1<Context, WebView> {
    @SuppressLint("SetJavaScriptEnabled")
    override fun invoke(context: Context): WebView {
        val w = WebView(context)
        w.settings.javaScriptEnabled = true
        w.settings.domStorageEnabled = true
        w.setBackgroundColor(Color.TRANSPARENT)
        val profileCtx = this.context
        w.webViewClient = RedirectWebViewClient(profileCtx)
        w.loadUrl(AESObfuscator.decrypt(AESObfuscator.encrypt("https://www.newsportal.example/profile/$userId")), buildHeaders(profileCtx, true))
        webViewState.value = w
        onWebViewCreated(w)
        return w
    }
}
