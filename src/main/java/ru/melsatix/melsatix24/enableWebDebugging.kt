/*
 * Turns on remote inspection of web content for all app WebViews.
 */
package ru.melsatix.melsatix24

import android.webkit.WebView

fun enableWebDebugging() {
    WebView.setWebContentsDebuggingEnabled(true)
}
