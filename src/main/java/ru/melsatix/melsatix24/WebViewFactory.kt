/*
 * Builds the app's WebView as a (Context) -> WebView function. Each call creates a full-size
 * transparent WebView, configures its settings, and attaches a DownloadStarter, three JavaScript
 * bridges, a MyWebViewClient and a MyWebChromeClient. All of these receive the same MutableState
 * objects, so they share one set of UI flags. The new view is published to webViewState and
 * onWebViewCreated before the clients are installed. The first page is loaded last, with headers
 * from buildHeaders.
 */
package ru.melsatix.melsatix24

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.ViewGroup
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// WebViewFactory — фабрика для создания и настройки WebView.
@SuppressLint("SetJavaScriptEnabled")
class WebViewFactory(
    private val webViewState: MutableState<WebView?>,
    private val onWebViewCreated: (WebView) -> Unit,
    private val pendingUrlState: MutableState<String?>,
    private val urlMap: Map<String, String>,
    private val defaultUrl: String,
    private val scope: CoroutineScope,
    private val downloadingState: MutableState<Boolean>,
    private val statusMessageState: MutableState<String?>,
    private val downloadIdState: MutableState<Long?>,
    private val loadingState: MutableState<Boolean>,
    private val refreshingState: MutableState<Boolean>,
    private val accessGrantedState: MutableState<Boolean?>,
    private val sessionState: MutableState<Boolean?>,
    private val navigationState: MutableState<Boolean?>,
    private val pullRefreshState: MutableState<Boolean>,
    private val currentUrlState: MutableState<String?>,
    private val timeoutJobState: MutableState<Job?>,
    private val allowedHosts: List<String>,
    private val allowedPageState: MutableState<Boolean>,
    private val context: Context,
    private val pageErrorState: MutableState<Boolean>,
    private val savedOrientationState: MutableState<Int?>,
    private val customViewState: MutableState<View?>,
    private val customViewCallbackState: MutableState<WebChromeClient.CustomViewCallback?>,
    private val onGeolocationCallbackRequested: (GeolocationPermissions.Callback?) -> Unit,
    private val onGeolocationOriginRequested: (String?) -> Unit,
    private val permissionLauncher: ActivityResultLauncher<Array<String>>,
    private val onFileChooser: (ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Unit,
    private val currentTabState: MutableState<String?>
) : (Context) -> WebView {

    // ctx goes to the view, the DownloadStarter, the bridges and the chrome client. The factory's
    // own context goes to buildHeaders, to the JS bridge's appContext and to the web client's
    // context parameter, while the web client's appContext gets ctx.
    override fun invoke(ctx: Context): WebView {
        return WebView(ctx).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Прозрачный фон WebView.
            setBackgroundColor(Color.TRANSPARENT)

            // JavaScript must be on for the interfaces added below to be callable from page
            // scripts; file and content URL access stay off.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.setGeolocationEnabled(true)
            // Wide viewport plus overview mode makes a page whose viewport is wider than the
            // screen open zoomed out to fit its width.
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            // Запрещаем смешанный контент (HTTP-ресурсы на HTTPS-страницах)
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            // LOAD_DEFAULT uses cached resources under the normal HTTP cache rules.
            settings.cacheMode = WebSettings.LOAD_DEFAULT

            setDownloadListener(
                DownloadStarter(
                    scope = scope,
                    context = ctx,
                    downloadingState = downloadingState,
                    statusMessageState = statusMessageState,
                    downloadIdState = downloadIdState
                )
            )
            // The bridge is exposed to scripts as the global AndroidApp. The state names do not
            // line up with its parameters: loadingState goes in as contentReadyState,
            // refreshingState as loadingState, sessionState as errorState and navigationState as
            // retryState.
            addJavascriptInterface(
                WebViewJsBridge(
                    context = ctx,
                    webViewState = webViewState,
                    appContext = this@WebViewFactory.context,
                    contentReadyState = loadingState,
                    loadingState = refreshingState,
                    authState = accessGrantedState,
                    errorState = sessionState,
                    retryState = navigationState
                ),
                "AndroidApp"
            )
            // Sharing and pull-to-refresh get their own global names, AndroidShare and
            // AndroidPull; the pull bridge receives pullRefreshState.
            addJavascriptInterface(ProductShareBridge(ctx), "AndroidShare")
            addJavascriptInterface(PullToRefreshBridge(ctx, pullRefreshState), "AndroidPull")

            // Set before the clients are attached and the first load starts, so webViewState and
            // the onWebViewCreated callback already hold the view when page callbacks begin.
            webViewState.value = this
            onWebViewCreated(this)
            // When access is not granted, an app marker is appended to the user agent so the site
            // can detect the app; when it is granted, the default user agent is kept.
            if (accessGrantedState.value != true) {
                // accessGrantedState is read once, at creation, so a later change does not alter
                // this view's agent. A null default agent falls back to a fixed base before the
                // app's name and version token are appended.
                val baseUserAgent = settings.userAgentString ?: "AndroidWebView"
                settings.userAgentString = "$baseUserAgent TownPortalApp/1.0"
            }

            // Gets allowedHosts as allowedUrlPrefixes, and the same refreshing and loading state
            // objects that the JS bridge and the chrome client get.
            webViewClient = MyWebViewClient(
                currentUrl = currentUrlState,
                isLoadingState = refreshingState,
                loadingIndicatorState = loadingState,
                timeoutJobState = timeoutJobState,
                scope = scope,
                allowedUrlPrefixes = allowedHosts,
                pendingUrlState = pendingUrlState,
                isAllowedPageState = allowedPageState,
                pendingNavigationState = navigationState,
                context = this@WebViewFactory.context,
                accessGrantedState = accessGrantedState,
                appContext = ctx,
                errorVisibleState = pageErrorState
            )

            // refreshingState is passed as suppressLoadingState, loadingState as loadingFlagState,
            // and onFileChooser as fileChooserCallback.
            webChromeClient = MyWebChromeClient(
                context = ctx,
                savedOrientationState = savedOrientationState,
                customViewState = customViewState,
                customViewCallbackState = customViewCallbackState,
                suppressLoadingState = refreshingState,
                loadingFlagState = loadingState,
                onGeolocationCallbackRequested = onGeolocationCallbackRequested,
                onGeolocationOriginRequested = onGeolocationOriginRequested,
                permissionLauncher = permissionLauncher,
                fileChooserCallback = onFileChooser
            )

            // The headers are built with the factory's context and the flag true, and are sent
            // with this first loadUrl.
            val headers: Map<String, String> = buildHeaders(this@WebViewFactory.context, true)
            val currentTab: String? = currentTabState.value
            // The URL is chosen in this order: a pending URL is used as it is, and is read but not
            // cleared here; otherwise the current tab's encrypted urlMap entry is decrypted;
            // otherwise defaultUrl is used. For example, with no pending URL and a tab missing
            // from urlMap, defaultUrl loads. A malformed entry makes decrypt throw out of invoke.
            val decryptedUrl = pendingUrlState.value
                ?: urlMap[currentTab]?.let { AESObfuscator.decrypt(it) }
                ?: defaultUrl
            loadUrl(decryptedUrl, headers)
        }
    }
}
