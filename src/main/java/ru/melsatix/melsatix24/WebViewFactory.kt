package ru.melsatix.melsatix24

import android.annotation.SuppressLint
import android.content.Context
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
    private val urlState: MutableState<String?>,
    private val urlMap: Map<String, String>,
    private val defaultUrl: String,
    private val scope: CoroutineScope,
    private val downloadingState: MutableState<Boolean>,
    private val statusMessageState: MutableState<String?>,
    private val downloadIdState: MutableState<Long?>,
    private val loadingState: MutableState<Boolean>,
    private val progressState: MutableState<Boolean>,
    private val desktopModeState: MutableState<Boolean?>,
    private val sessionState: MutableState<Boolean?>,
    private val navigationState: MutableState<Boolean?>,
    private val pullRefreshState: MutableState<Boolean>,
    private val clientState: MutableState<String?>,
    private val historyState: MutableState<Job?>,
    private val allowedHosts: List<String>,
    private val pageErrorState: MutableState<Boolean>,
    private val context: Context,
    private val redirectState: MutableState<Boolean>,
    private val fileChooserState: MutableState<Int?>,
    private val permissionState: MutableState<View?>,
    private val titleState: MutableState<WebChromeClient.CustomViewCallback?>,
    private val onProgressChanged: (GeolocationPermissions.Callback?) -> Unit,
    private val onTitleChanged: (String?) -> Unit,
    private val fileChooserLauncher: ActivityResultLauncher<Array<String>>,
    private val onPermissionRequest: (ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Unit,
    private val pendingUrlState: MutableState<String?>
) : (Context) -> WebView {

    override fun invoke(ctx: Context): WebView {
        // Called as a factory with the view context; the constructor's context is kept separately
        // for headers and the page client.
        return WebView(ctx).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Прозрачный фон WebView.
            setBackgroundColor(0x00000000)

            // The JavaScript bridges registered below only work with JavaScript enabled.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            // Geolocation requests still go through the chrome client set further down.
            settings.setGeolocationEnabled(true)
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            // Запрещаем смешанный контент (HTTP-ресурсы на HTTPS-страницах)
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            val cacheMode = WebSettings.LOAD_DEFAULT
            settings.cacheMode = cacheMode

            setDownloadListener(
                DownloadStarter(
                    scope = scope,
                    context = ctx,
                    downloadingState = downloadingState,
                    statusMessageState = statusMessageState,
                    downloadIdState = downloadIdState
                )
            )
            // Registered before the first loadUrl so the page sees these objects on its initial
            // load.
            addJavascriptInterface(
                WebViewJsBridge(
                    context = ctx,
                    webViewState = webViewState,
                    appContext = this@WebViewFactory.context,
                    contentReadyState = loadingState,
                    loadingState = progressState,
                    authState = desktopModeState,
                    errorState = sessionState,
                    retryState = navigationState
                ),
                "AndroidApp"
            )
            addJavascriptInterface(ProductShareBridge(ctx), "AndroidShare")
            addJavascriptInterface(PullToRefreshBridge(ctx, pullRefreshState), "AndroidPull")

            // Published before the client and first load so callbacks from the first page can
            // reach it.
            webViewState.value = this
            onWebViewCreated(this)
            // Desktop mode keeps the default user agent; otherwise an app marker is appended so
            // the site can detect the app.
            if (desktopModeState.value != true) {
                // Falls back to a fixed name if the platform returns no user agent string.
                val baseUserAgent = settings.userAgentString ?: "AndroidWebView"
                settings.userAgentString = "$baseUserAgent TownPortalApp/1.0"
            }

            webViewClient = MyWebViewClient(
                currentUrl = clientState,
                isLoadingState = progressState,
                loadingIndicatorState = loadingState,
                timeoutJobState = historyState,
                scope = scope,
                allowedUrlPrefixes = allowedHosts,
                pendingUrlState = urlState,
                isAllowedPageState = pageErrorState,
                pendingNavigationState = navigationState,
                context = this@WebViewFactory.context,
                accessGrantedState = desktopModeState,
                appContext = ctx,
                errorVisibleState = redirectState
            )

            webChromeClient = MyWebChromeClient(
                context = ctx,
                savedOrientationState = fileChooserState,
                customViewState = permissionState,
                customViewCallbackState = titleState,
                suppressLoadingState = progressState,
                loadingFlagState = loadingState,
                onGeolocationCallbackRequested = onProgressChanged,
                onGeolocationOriginRequested = onTitleChanged,
                permissionLauncher = fileChooserLauncher,
                fileChooserCallback = onPermissionRequest
            )

            // Headers are built once and only sent with this first load; later navigations do not
            // get them through this call.
            val headers: Map<String, String> = buildHeaders(this@WebViewFactory.context, true)
            val pendingRoute: String? = pendingUrlState.value
            val decryptedUrl = urlState.value
                ?: urlMap[pendingRoute]?.let { AESObfuscator.decrypt(it) }
                ?: defaultUrl
            loadUrl(decryptedUrl, headers)
        }
    }
}
