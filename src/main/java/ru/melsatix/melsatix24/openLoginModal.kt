/*
 * Asks the page to open its login modal, then clears the flag that requested it.
 */
package ru.melsatix.melsatix24

import android.webkit.WebView
import androidx.compose.runtime.MutableState

fun openLoginModal(
    webViewState: MutableState<WebView?>,
    isLoginModalOpen: MutableState<Boolean>
) {
    webViewState.value?.evaluateJavascript("window.openLoginModal()", null)
    isLoginModalOpen.value = false
}
