package ru.melsatix.melsatix24

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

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
    private val downloadIdState: MutableState<Long>,
    private val loadingState: MutableState<Boolean>,
    private val progressState: MutableState<Int>,
    private val desktopModeState: MutableState<Boolean>,
    private val sessionState: MutableState<Int>,
    private val navigationState: MutableState<Int>,
    private val pullRefreshState: MutableState<Boolean>,
    private val clientState: MutableState<MelsatixWebViewClient>,
    private val historyState: MutableState<WebViewHistory>,
    private val allowedHosts: List<String>,
    private val pageErrorState: MutableState<PageError?>,
    private val context: Context,
    private val redirectState: MutableState<RedirectState>,
    private val fileChooserState: MutableState<ValueCallback<Array<Uri>>?>,
    private val permissionState: MutableState<PermissionRequest?>,
    private val titleState: MutableState<String?>,
    private val onProgressChanged: (Int) -> Unit,
    private val onTitleChanged: (String) -> Unit,
    private val fileChooserLauncher: ActivityResultLauncher<Array<String>>,
    private val onPermissionRequest: (PermissionRequest, Array<String>) -> Unit,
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
                AppJsInterface(
                    context = ctx,
                    loadingState = loadingState,
                    progressState = progressState,
                    desktopModeState = desktopModeState,
                    sessionState = sessionState,
                    navigationState = navigationState
                ),
                "AndroidApp"
            )
            addJavascriptInterface(ShareJsInterface(ctx), "AndroidShare")
            addJavascriptInterface(PullJsInterface(ctx, pullRefreshState), "AndroidPull")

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

            webViewClient = AppWebViewClient(
                clientState = clientState,
                progressState = progressState,
                loadingState = loadingState,
                historyState = historyState,
                scope = scope,
                allowedHosts = allowedHosts,
                urlState = urlState,
                pageErrorState = pageErrorState,
                navigationState = navigationState,
                context = this@WebViewFactory.context,
                desktopModeState = desktopModeState,
                webViewContext = ctx,
                redirectState = redirectState
            )

            webChromeClient = AppWebChromeClient(
                context = ctx,
                fileChooserState = fileChooserState,
                permissionState = permissionState,
                titleState = titleState,
                progressState = progressState,
                loadingState = loadingState,
                onProgressChanged = onProgressChanged,
                onTitleChanged = onTitleChanged,
                fileChooserLauncher = fileChooserLauncher,
                onPermissionRequest = onPermissionRequest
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
