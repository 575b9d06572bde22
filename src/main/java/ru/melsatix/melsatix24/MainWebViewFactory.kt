package ru.melsatix.melsatix24

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class MainWebViewFactory(
    private val webViewState: MutableState<WebView?>,
    private val onWebViewCreated: Function1<WebView, Unit>,
    private val pendingUrl: MutableState<String?>,
    private val urlMap: Map<String?, String>,
    private val defaultUrl: String,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val errorState: MutableState<Any?>,
    private val progressState: MutableState<Any?>,
    private val context: Context,
    private val profileState: MutableState<Any?>,
    private val sessionState: MutableState<Any?>,
    private val cookieState: MutableState<String?>,
    private val pageTitleState: MutableState<Any?>,
    private val scrollState: MutableState<Any?>,
    private val pullState: MutableState<Any?>,
    private val fileChooserState: MutableState<Any?>,
    private val geoState: MutableState<Any?>,
    private val permissionState: MutableState<Any?>,
    private val onFileChooser: Function1<Any?, Unit>,
    private val onGeolocation: Function1<Any?, Unit>,
    private val pickMediaLauncher: ActivityResultLauncher<*>,
    private val onShowFileChooser: Function2<ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams, Unit>,
    private val isAuthorized: State<Boolean>,
    private val authState: MutableState<Any?>,
    private val navState: MutableState<Any?>,
    private val backState: MutableState<Any?>,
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
                0,
            ),
        )
        wv.addJavascriptInterface(ShareInterface(context), "AndroidShare")
        webViewState.value = wv
        onWebViewCreated(wv)
        wv.addJavascriptInterface(
            AppInterface(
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
        wv.addJavascriptInterface(PullInterface(context, pullState), "AndroidPull")
        wv.setWebChromeClient(
            FileChromeClient(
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
            WebViewClientImpl(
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
