/*
 * Builds the main WebView for a Compose AndroidView and wires it to the screen's shared state. It
 * applies settings first, then adds a download listener and three JavaScript bridges
 * (AndroidShare, AndroidApp, AndroidPull), a chrome client and a navigation client. The clients
 * and bridges read and write the MutableState objects passed in, so Compose reacts to page events.
 * The start URL loads last, with headers that depend on authorization.
 */
package ru.melsatix.melsatix24

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class MainWebViewFactory(
    private val webViewState: MutableState<WebView?>,
    private val onWebViewCreated: Function1<WebView, Unit>,
    private val pendingUrl: MutableState<String?>,
    private val urlMap: Map<String, String>,
    private val defaultUrl: String,
    private val scope: CoroutineScope,
    private val downloadingState: MutableState<Boolean>,
    private val statusMessageState: MutableState<String?>,
    private val downloadIdState: MutableState<Long?>,
    private val context: Context,
    private val loadingState: MutableState<Boolean>,
    private val refreshingState: MutableState<Boolean>,
    private val accessGrantedState: MutableState<Boolean?>,
    private val pageTitleState: MutableState<Boolean?>,
    private val scrollState: MutableState<Boolean?>,
    private val pullState: MutableState<Boolean>,
    private val savedOrientationState: MutableState<Int?>,
    private val customViewState: MutableState<View?>,
    private val customViewCallbackState: MutableState<WebChromeClient.CustomViewCallback?>,
    private val onGeolocationCallbackRequested: Function1<GeolocationPermissions.Callback?, Unit>,
    private val onGeolocationOriginRequested: Function1<String?, Unit>,
    private val permissionLauncher: ActivityResultLauncher<Array<String>>,
    private val onShowFileChooser: Function2<ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?, Unit>,
    private val isAuthorized: State<Boolean>,
    private val currentUrlState: MutableState<String?>,
    private val timeoutJobState: MutableState<Job?>,
    private val pageErrorState: MutableState<Boolean>,
    private val currentTabState: MutableState<String?>,
) : Function1<Context, WebView> {
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun invoke(context: Context): WebView {
        // The view is built with the context AndroidView supplies. this.context, captured at
        // construction, is what WebViewJsBridge, WebViewNavigationClient and buildHeaders receive
        // next to it.
        val wv = WebView(context)
        wv.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // JavaScript must be on for the addJavascriptInterface bridges below to be callable. DOM
        // storage gives pages localStorage.
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.settings.useWideViewPort = true
        wv.settings.allowFileAccess = true
        wv.settings.allowContentAccess = true
        wv.settings.setGeolocationEnabled(true)
        wv.settings.loadWithOverviewMode = true
        wv.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        // Compatibility mode lets an HTTPS page load some HTTP subresources instead of blocking
        // all of them.
        wv.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        wv.settings.cacheMode = WebSettings.LOAD_DEFAULT
        wv.settings.mediaPlaybackRequiresUserGesture = false
        // A transparent background lets whatever is drawn behind the view show through where the
        // page has no background of its own.
        wv.setBackgroundColor(Color.TRANSPARENT)
        wv.setDownloadListener(
            DownloadStarter(
                scope,
                context,
                downloadingState,
                statusMessageState,
                downloadIdState,
            ),
        )
        // Every bridge is added before the loadUrl below, because an interface becomes visible to
        // JavaScript only from the next page load.
        wv.addJavascriptInterface(ProductShareBridge(context), "AndroidShare")
        // The view is published before the AndroidApp bridge is built, so webViewState already
        // holds this WebView when WebViewJsBridge receives that state.
        webViewState.value = wv
        onWebViewCreated(wv)
        wv.addJavascriptInterface(
            WebViewJsBridge(
                context,
                webViewState,
                this.context,
                loadingState,
                refreshingState,
                accessGrantedState,
                pageTitleState,
                scrollState,
            ),
            "AndroidApp",
        )
        wv.addJavascriptInterface(PullToRefreshBridge(context, pullState), "AndroidPull")
        wv.setWebChromeClient(
            WebViewChromeClient(
                context,
                savedOrientationState,
                customViewState,
                customViewCallbackState,
                refreshingState,
                loadingState,
                onGeolocationCallbackRequested,
                onGeolocationOriginRequested,
                permissionLauncher,
                onShowFileChooser,
            ),
        )
        wv.setWebViewClient(
            WebViewNavigationClient(
                isAuthorized,
                this.context,
                currentUrlState,
                refreshingState,
                loadingState,
                timeoutJobState,
                scope,
                pendingUrl,
                context,
                pageErrorState,
            ),
        )
        // The second argument is true when the user is not authorized. It is read once here, so a
        // later change of authorization does not alter these start headers.
        val headers = buildHeaders(this.context, !isAuthorized.value)
        // Pending URL first, then the stored URL for the current tab, then the default
        val url = pendingUrl.value
            ?: (urlMap[currentTabState.value]?.let { AESObfuscator.decrypt(it) } ?: defaultUrl)
        wv.loadUrl(url, headers)
        // The view is published and reported again after loading starts, so webViewState and the
        // callback end up holding this WebView.
        webViewState.value = wv
        onWebViewCreated(wv)
        return wv
    }
}
