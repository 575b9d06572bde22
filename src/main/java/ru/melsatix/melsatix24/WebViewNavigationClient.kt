/*
 * Drives navigation for the main WebView and keeps shared loading, URL and error state in step
 * with it. onPageStarted raises the loading state and starts a timeout job, and onPageFinished
 * lowers the loading state and cancels that job; timeoutJobState holds at most one live job across
 * these two calls. Main-frame http and https GET navigations are reloaded with headers for the
 * current mobile or desktop mode. tel, mailto and other main-frame schemes are sent to outside
 * apps. Network failures clear the loading flags so the screen does not stay in a loading state.
 */
package ru.melsatix.melsatix24

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale

class WebViewNavigationClient(
    private val desktopModeState: androidx.compose.runtime.State<Boolean>,
    private val context: Context,
    private val currentUrlState: androidx.compose.runtime.MutableState<String?>,
    private val loadingFlagState: androidx.compose.runtime.MutableState<Boolean>,
    private val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val timeoutJobState: androidx.compose.runtime.MutableState<Job?>,
    private val scope: CoroutineScope,
    private val pendingUrlState: androidx.compose.runtime.MutableState<String?>,
    private val appContext: Context,
    private val errorState: androidx.compose.runtime.MutableState<Boolean>
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        val pendingUrl = pendingUrlState.value
        currentUrlState.value = url

        if (pendingUrl != null && url != null && url.contains(pendingUrl)) {
            pendingUrlState.value = null
        }

        loadingState.value = false
        if (loadingFlagState.value) {
            loadingFlagState.value = false
        }
        // Cancelling here stops the timeout from acting on a page that has already finished.
        timeoutJobState.value?.cancel()
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        currentUrlState.value = url

        // While loadingFlagState is set, a new page start does not turn the loading state back on.
        if (!loadingFlagState.value) {
            loadingState.value = true
        }
        // Any timeout from an earlier start is cancelled before a new one begins, so only the
        // latest navigation is timed.
        timeoutJobState.value?.cancel()
        timeoutJobState.value = scope.launch {
            launchLoadingTimeoutEffect(loadingState, loadingFlagState)
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (url.startsWith("tel:")) {
            try {
                view.context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
            } catch (_: Exception) {
            }
            // The link is consumed even when no dialer can start it, so the WebView never tries to
            // load a tel: URL itself.
            return true
        }
        return false
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url ?: return false
        // The scheme is lowercased with the root locale, so "TEL" or "Https" match the same
        // branches as the lowercase names.
        when (url.scheme?.lowercase(Locale.ROOT)) {
            "tel" -> {
                try {
                    view.context.startActivity(Intent(Intent.ACTION_DIAL, url))
                } catch (_: Exception) {
                }
                return true
            }
            "mailto" -> {
                try {
                    view.context.startActivity(Intent(Intent.ACTION_SENDTO, url))
                } catch (_: Exception) {
                }
                return true
            }
            "http", "https" -> Unit
            else -> if (request.isForMainFrame) {
                try {
                    view.context.startActivity(Intent(Intent.ACTION_VIEW, url))
                } catch (_: Exception) {
                }
                return true
            }
        }
        // Only main-frame GETs are reloaded with custom headers, because loadUrl cannot resend a
        // request body. A POST returns false and the WebView loads it itself.
        if (request.isForMainFrame && request.method.contains("GET")) {
            val isMobileMode = !desktopModeState.value
            // When desktop mode is off, this passes true. For example, desktopModeState false
            // gives mobile headers.
            view.loadUrl(url.toString(), buildHeaders(context, isMobileMode))
            return true
        }
        return false
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)

        val hasInternet = hasInternetConnection(appContext)
        // The no-internet case is checked for every failing request, including subresources, and
        // hides the WebView before the main-frame checks below.
        if (!hasInternet) {
            view?.visibility = View.GONE
            errorState.value = false
            loadingState.value = false
            loadingFlagState.value = false
        }

        if (request?.isForMainFrame == true && error != null) {
            val code = error.errorCode

            // DNS failures on the main frame only log and reset the flags, and return early.
            if (code == android.webkit.WebViewClient.ERROR_HOST_LOOKUP) {
                Log.e("WEBVIEW", "DNS error / host not resolved: ${request.url}")
                errorState.value = false
                loadingState.value = false
                loadingFlagState.value = false
                return
            }

            // Connect and timeout failures get the same reset. Other main-frame error codes leave
            // the state as it is.
            if (code == android.webkit.WebViewClient.ERROR_CONNECT || code == android.webkit.WebViewClient.ERROR_TIMEOUT) {
                Log.e("WEBVIEW", "Connection/timeout: ${request.url}")
                errorState.value = false
                loadingState.value = false
                loadingFlagState.value = false
                return
            }
        }
    }

    override fun onReceivedHttpError(view: android.webkit.WebView, request: android.webkit.WebResourceRequest, errorResponse: android.webkit.WebResourceResponse) {
        super.onReceivedHttpError(view, request, errorResponse)
        // Only the main document's HTTP status is logged. Failing subresources are ignored and
        // nothing here changes the screen state.
        if (!request.isForMainFrame) return
        val status = errorResponse.statusCode
        Log.e("WEBVIEW", "HTTP $status url=${request.url}")
    }
}
