/*
 * Handles a chosen menu entry. The login label opens the page's login modal and closes the menu,
 * any other label with a URL navigates, and onDone runs every time.
 */
package ru.melsatix.melsatix24

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class NavigationAction(
    private val label: String,
    private val webViewState: MutableState<WebView?>,
    private val url: String?,
    private val currentTab: String?,
    private val urlState: MutableState<String?>,
    private val onTabChange: Function1<String, Unit>,
    private val onDone: Function0<Unit>,
    private val menuOpen: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        if (label == "Вход") {
            webViewState.value?.evaluateJavascript("window.openLoginModal()", null)
            menuOpen.value = false
        } else {
            if (url != null) {
                // Only a null currentTab differs from tab, and in that case onTabChange("Новости")
                // runs. When a tab is already set, the URL loads in the current WebView instead.
                val tab = currentTab ?: "Новости"
                urlState.value = url
                if (currentTab != tab) onTabChange(tab) else webViewState.value?.loadUrl(url)
            }
        }
        onDone()
    }
}
