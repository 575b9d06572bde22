package ru.melsatix.melsatix24

import android.content.Context
import android.webkit.CookieManager
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Checks the connection and, when online, asks for the login status.
 */
suspend fun launchLoginStatusEffect(
    context: Context,
    loginFlagState: MutableState<Boolean?>,
    loggedInState: MutableState<Boolean?>
) {
    // Offline, the flag and the logged-in state both become false without a request; a false here
    // does not show the server said so.
    if (!hasInternetConnection(context)) {
        setPendingFlag(loginFlagState, false)
        loggedInState.value = false
        return
    }
    setPendingFlag(loginFlagState, true)
    // The status request runs on the IO dispatcher so the network call stays off the caller's
    // thread.
    val loggedIn = withContext(Dispatchers.IO) {
        fetchLoginStatus()
    }
    loggedInState.value = loggedIn
}

/**
 * Asks the server whether the portal session cookie is logged in; any failure counts as logged out.
 */
fun fetchLoginStatus(): Boolean {
    return try {
        val cookies = CookieManager.getInstance().getCookie("https://www.portal.example")
        val connection = URL("https://www.newsportal.example/check_auth/").openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        // With a null or empty cookie the request is sent without a Cookie header.
        if (!cookies.isNullOrEmpty()) {
            connection.setRequestProperty("Cookie", cookies)
        }
        // An error status throws here and counts as not logged in.
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        JSONObject(body).optBoolean("authenticated", false)
    } catch (_: Exception) {
        false
    }
}
