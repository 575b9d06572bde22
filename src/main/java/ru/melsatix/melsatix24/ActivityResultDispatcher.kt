/*
 * Delivers activity results to callbacks that MainActivity holds for its WebView, choosing the
 * branch by the kind fixed at construction: media picks, location permission, or any other kind.
 * After delivering, each callback branch clears the stored fields, so one request is answered only
 * once.
 */
package ru.melsatix.melsatix24

import android.Manifest
import android.net.Uri
import androidx.activity.result.ActivityResultCallback

internal class ActivityResultDispatcher(
    private val kind: Int,
    private val activity: MainActivity,
) : ActivityResultCallback<Any> {
    override fun onActivityResult(result: Any) {
        when (kind) {
            KIND_PICK -> {
                val uris = result as List<Uri>
                // An empty pick is passed on as null, which WebView treats as a cancelled chooser.
                activity.fileChooserCallback?.onReceiveValue(if (uris.isNotEmpty()) uris.toTypedArray() else null)
                activity.fileChooserCallback = null
            }
            KIND_LOCATION -> {
                // Location is allowed only if fine location was granted, and retain false keeps
                // the answer from outliving the current page.
                activity.geolocationCallback?.invoke(activity.geolocationOrigin, (result as Map<String, Boolean>)[Manifest.permission.ACCESS_FINE_LOCATION] == true, false)
                activity.geolocationCallback = null
                activity.geolocationOrigin = null
            }
            // Single permission result: the push token is sent whatever the answer
            else -> sendPushToken(activity, null)
        }
    }

    companion object {
        internal const val KIND_PICK: Int = 0
        internal const val KIND_LOCATION: Int = 1
    }
}
