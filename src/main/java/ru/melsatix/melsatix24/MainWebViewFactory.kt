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
    private val isLoading: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val progressState: MutableState<Long?>,
    private val context: Context,
    private val profileState: MutableState<Boolean>,
    private val sessionState: MutableState<Boolean>,
    private val cookieState: MutableState<Boolean?>,
    private val pageTitleState: MutableState<Boolean?>,
    private val scrollState: MutableState<Boolean?>,
    private val pullState: MutableState<Boolean>,
    private val fileChooserState: MutableState<Int?>,
    private val geoState: MutableState<View?>,
    private val permissionState: MutableState<WebChromeClient.CustomViewCallback?>,
    private val onFileChooser: Function1<GeolocationPermissions.Callback?, Unit>,
    private val onGeolocation: Function1<String?, Unit>,
    private val pickMediaLauncher: ActivityResultLauncher<Array<String>>,
    private val onShowFileChooser: Function2<ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?, Unit>,
    private val isAuthorized: State<Boolean>,
    private val authState: MutableState<String?>,
    private val navState: MutableState<Job?>,
    private val backState: MutableState<Boolean>,
    private val lastUrlState: MutableState<String?>,
) : Function1<Context, WebView> {
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun invoke(context: Context): WebView {
        val wv = WebView(context)
        wv.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.settings.useWideViewPort = true
        wv.settings.allowFileAccess = true
        wv.settings.allowContentAccess = true
        wv.settings.setGeolocationEnabled(true)
        wv.settings.loadWithOverviewMode = true
        wv.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        wv.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        wv.settings.cacheMode = WebSettings.LOAD_DEFAULT
        wv.settings.mediaPlaybackRequiresUserGesture = false
        wv.setBackgroundColor(Color.TRANSPARENT)
        wv.setDownloadListener(
            DownloadStarter(
                scope,
                context,
                isLoading,
                errorState,
                progressState,
            ),
        )
        wv.addJavascriptInterface(ProductShareBridge(context), "AndroidShare")
        webViewState.value = wv
        onWebViewCreated(wv)
        wv.addJavascriptInterface(
            WebViewJsBridge(
                context,
                webViewState,
                this.context,
                profileState,
                sessionState,
                cookieState,
                pageTitleState,
                scrollState,
            ),
            "AndroidApp",
        )
        wv.addJavascriptInterface(PullToRefreshBridge(context, pullState), "AndroidPull")
        wv.setWebChromeClient(
            WebViewChromeClient(
                context,
                fileChooserState,
                geoState,
                permissionState,
                sessionState,
                profileState,
                onFileChooser,
                onGeolocation,
                pickMediaLauncher,
                onShowFileChooser,
            ),
        )
        val authorized = isAuthorized
        val pending = pendingUrl
        val profileCtx = this.context
        wv.setWebViewClient(
            WebViewNavigationClient(
                authorized,
                profileCtx,
                authState,
                sessionState,
                profileState,
                navState,
                scope,
                pending,
                context,
                backState,
            ),
        )
        val headers = buildHeaders(profileCtx, !authorized.value)
        // Pending URL first, then the stored URL for the last tab, then the default
        val url = pending.value
            ?: (urlMap[lastUrlState.value]?.let { AESObfuscator.decrypt(it) } ?: defaultUrl)
        wv.loadUrl(url, headers)
        webViewState.value = wv
        onWebViewCreated(wv)
        return wv
    }
}
