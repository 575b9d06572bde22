/*
 * Logs out: asks Firebase to delete the push token, clears and flushes all WebView cookies, wipes
 * the shared preferences except the installation id, then reloads the start page in the WebView on
 * the main thread.
 */
package ru.melsatix.melsatix24

import android.content.Context
import android.content.SharedPreferences
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Logs the user out: deletes the FCM token and cookies, clears the settings except the
 * installation id and reloads the start page.
 */
suspend fun launchLogoutEffect(
    preferences: SharedPreferences,
    webViewState: MutableState<WebView?>,
    context: Context
) {
    // A throw in any step skips every later step without notice.
    try {
        FirebaseMessaging.getInstance().deleteToken()
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        // The id is read before clear() so it can be written back; nothing is restored when it was
        // absent.
        val installationId = preferences.getString("installation_id", null)
        preferences.edit().clear().apply()
        installationId?.let { preferences.edit().putString("installation_id", it).apply() }
        // WebView calls must run on the main thread, whatever dispatcher the caller uses.
        withContext(Dispatchers.Main) {
            launchLoadUrlEffect(
                url = "https://www.newsportal.example/",
                webViewState = webViewState,
                context = context
            )
        }
    } catch (_: Exception) {
    }
}
