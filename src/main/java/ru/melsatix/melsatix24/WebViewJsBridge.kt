/*
 * Exposes callbacks that page JavaScript uses to report sign-in state, readiness and logout to the
 * native screen. authChanged and contentReady run on WebView's bridge thread and pass their state
 * changes through runOnUiThread, because the Compose state and the view are owned by the main
 * thread. logout instead does its work on the bridge thread and on an IO coroutine.
 */
package ru.melsatix.melsatix24

import android.app.Activity
import android.content.Context
import android.view.View
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.launch

class WebViewJsBridge(
    private val context: Context,
    private val webViewState: androidx.compose.runtime.MutableState<android.webkit.WebView?>,
    private val appContext: Context,
    private val contentReadyState: androidx.compose.runtime.MutableState<Boolean>,
    private val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val authState: androidx.compose.runtime.MutableState<Boolean?>,
    private val errorState: androidx.compose.runtime.MutableState<Boolean?>,
    private val retryState: androidx.compose.runtime.MutableState<Boolean?>
) {
    @android.webkit.JavascriptInterface
    fun authChanged(isAuthorized: String?) {
        // Only the exact string "true" counts as signed in; null or any other text hides the
        // WebView.
        val authorized = isAuthorized == "true"
        val activity = context as? Activity
        activity?.runOnUiThread {
            // The update is skipped when no WebView is held yet, and then the error and retry
            // flags are left as they were.
            webViewState.value?.let { webView ->
                errorState.value = false
                retryState.value = false
                webView.visibility = if (authorized) View.VISIBLE else View.GONE
            }
        }
    }

    @android.webkit.JavascriptInterface
    fun contentReady() {
        val activity = context as? Activity
        activity?.runOnUiThread {
            contentReadyState.value = true
            // Content readiness also ends the loading state, so the loading overlay does not wait
            // for onPageFinished.
            loadingState.value = false
        }
    }

    @android.webkit.JavascriptInterface
    fun logout() {
        val prefs = context.getSharedPreferences("app_prefs", android.content.Context.MODE_PRIVATE)
        // Cookies are read before the logout effect runs, so the token listener receives the
        // session as it stood before logout.
        val cookies = android.webkit.CookieManager.getInstance()
            .getCookie("https://www.portal.example")
        // The push token is handed to a listener together with the current site cookies
        FirebaseMessaging.getInstance().token.addOnCompleteListener(RefreshCallbacks(cookies))
        // The logout effect runs on the IO dispatcher, off the bridge thread, in a scope created
        // here rather than a screen-bound one.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            launchLogoutEffect(prefs, webViewState, appContext)
        }
    }
}
