/*
 * Writes a value to a target chosen by kind: the geolocation callback, geolocation origin or
 * WebView field on MainActivity. For any other kind, it sets a graphics layer's Z rotation from a
 * Float state. Callers must pair kind, target type and value type, since each branch casts and a
 * mismatch throws.
 */
package ru.melsatix.melsatix24

import android.webkit.GeolocationPermissions
import android.webkit.WebView
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class PropertySetter(private val kind: Int, private val target: Any) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        when (kind) {
            KIND_GEO_CALLBACK -> (target as MainActivity).geolocationCallback = value as GeolocationPermissions.Callback?
            KIND_GEO_ORIGIN -> (target as MainActivity).geolocationOrigin = value as String?
            KIND_CAPTURE_WEBVIEW -> (target as MainActivity).webView = value as WebView
            else -> (value as GraphicsLayerScope).rotationZ = (target as State<Float>).value
        }
    }

    companion object {
        internal const val KIND_GEO_CALLBACK: Int = 0
        internal const val KIND_GEO_ORIGIN: Int = 1
        internal const val KIND_CAPTURE_WEBVIEW: Int = 2
    }
}
