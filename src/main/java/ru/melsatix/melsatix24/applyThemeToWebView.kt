/*
 * Pushes the Compose light or dark choice into the loaded page by running a script, which acts
 * only when the page marks its theme mode as system.
 */
package ru.melsatix.melsatix24

import android.util.Log
import android.webkit.WebView
import androidx.compose.runtime.MutableState

fun applyThemeToWebView(
    webViewState: MutableState<WebView?>,
    isDarkTheme: Boolean
) {
    Log.i("THEME_DEBUG", "Compose theme changed")
    // Nothing runs while the state holds no WebView.
    webViewState.value?.let { webView ->
        val theme = if (isDarkTheme) "dark" else "light"
        // This is inserted as a bare JavaScript boolean, the force argument of toggle, so the
        // class is set or removed rather than flipped.
        val shouldUseDarkTheme = if (isDarkTheme) "true" else "false"

        webView.evaluateJavascript(
            """
            (function() {
              var mode =
                document.body?.getAttribute('data-theme-mode') ||
                document.documentElement?.getAttribute('data-theme-mode');

              if (mode === 'system') {
                if (window.applyResolvedThemeFromAndroid) {
                  window.applyResolvedThemeFromAndroid('$theme');
                } else {
                  document.body.classList.toggle('dark-theme', $shouldUseDarkTheme);
                  document.documentElement.classList.toggle('dark-theme', $shouldUseDarkTheme);
                }
              }
            })();
            """.trimIndent(),
            null
        )
    }
}
