/*
 * Gives page JavaScript a method that builds a plain-text share intent and opens the system
 * chooser for it.
 */
package ru.melsatix.melsatix24

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface

class ProductShareBridge(private val context: Context) {
    @JavascriptInterface
    fun shareProduct(title: String, text: String, url: String) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            // Text and URL travel in one extra, with the URL on its own line.
            putExtra(Intent.EXTRA_TEXT, "$text\n$url")
        }

        context.startActivity(Intent.createChooser(shareIntent, "Поделиться через"))
    }
}
