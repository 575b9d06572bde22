/*
 * Builds a JavaScript-enabled WebView that loads the profile page for the stored user id, exposed
 * as a Context-to-WebView function.
 */
package ru.melsatix.melsatix24

import android.content.Context
import android.webkit.WebView

internal class ProfileWebViewFactory(
    private val userId: Int,
) : Function1<Context, WebView> {
    /**
     * Each call creates a fresh WebView; none is cached or reused.
     */
    override fun invoke(context: Context): WebView {
        val wv = WebView(context)
        wv.settings.javaScriptEnabled = true
        wv.loadUrl(AESObfuscator.decrypt(AESObfuscator.encrypt("https://www.newsportal.example/profile/$userId")))
        return wv
    }
}
