package ru.melsatix.melsatix24

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
