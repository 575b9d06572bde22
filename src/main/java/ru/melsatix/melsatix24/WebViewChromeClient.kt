/*
 * Connects WebView browser events to Compose state and to handlers supplied by the host screen.
 * Fullscreen video is shown and hidden as a pair: onShowCustomView stores the view, its callback
 * and the orientation, and onHideCustomView hands them back and then clears them. Camera,
 * microphone and geolocation requests each end in a grant or a deny, either through a dialog or
 * through the injected permission launcher. File picking is handed straight to the host.
 */
package ru.melsatix.melsatix24

import android.content.Context
import android.net.Uri
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.core.content.ContextCompat

class WebViewChromeClient(
    private val context: Context,
    private val orientationState: androidx.compose.runtime.MutableState<Int?>,
    private val customViewState: androidx.compose.runtime.MutableState<View?>,
    private val customViewCallbackState: androidx.compose.runtime.MutableState<WebChromeClient.CustomViewCallback?>,
    private val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val progressState: androidx.compose.runtime.MutableState<Boolean>,
    private val geolocationPromptHandler: (GeolocationPermissions.Callback?) -> Unit,
    private val geolocationResultHandler: (String?) -> Unit,
    private val permissionLauncher: androidx.activity.result.ActivityResultLauncher<Array<String>>,
    private val fileChooserHandler: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Unit
) : WebChromeClient() {
    /**
     * Returning true marks console messages as handled, so the WebView does not log them by
     * default.
     */
    override fun onConsoleMessage(consoleMessage: android.webkit.ConsoleMessage): Boolean {
        return true
    }

    override fun onProgressChanged(view: android.webkit.WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // The progress indicator is cleared once progress reaches 80 and the main loading flag is
        // already off. For example, 85 with loadingState false hides it, and 95 with loadingState
        // true leaves it shown.
        if (newProgress >= 80 && !loadingState.value) {
            progressState.value = false
        }
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        val customView = view ?: return
        // Without an Activity there is no window to make fullscreen, so nothing is stored.
        val activity = context as? android.app.Activity ?: return
        // Remember the orientation to restore once the fullscreen view is hidden
        if (orientationState.value == null) {
            val originalOrientation = activity.requestedOrientation
            orientationState.value = originalOrientation.takeIf { it != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
                ?: android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        customViewState.value = customView
        customViewCallbackState.value = callback
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        val controller = androidx.core.view.WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        // System bars are hidden for fullscreen; with this behavior a swipe shows them briefly,
        // and they hide again afterwards.
        controller.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onHideCustomView() {
        // This returns before any state is cleared when the context is not an Activity, so the
        // stored view and callback stay set.
        val activity = context as? android.app.Activity ?: return
        customViewState.value = null
        // The WebView is told that the custom view is gone before the stored callback reference is
        // dropped.
        customViewCallbackState.value?.onCustomViewHidden()
        customViewCallbackState.value = null
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(activity.window, true)
        val controller = androidx.core.view.WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        controller.show(androidx.core.view.WindowInsetsCompat.Type.systemBars())
        orientationState.value?.let {
            activity.requestedOrientation = it
        }
        // The value is reset so the next fullscreen session records the orientation again.
        orientationState.value = null
    }

    override fun onPermissionRequest(request: android.webkit.PermissionRequest?) {
        val permissionRequest = request ?: return
        val activity = context as? android.app.Activity
        // A dialog cannot be shown on a missing or finishing activity, so the request is denied
        // rather than left waiting for an answer.
        if (activity == null || activity.isFinishing) {
            permissionRequest.deny()
            return
        }
        android.app.AlertDialog.Builder(activity)
            .setTitle(permissionRequest.origin.toString())
            .setMessage("Разрешить этому сайту доступ к запрошенным устройствам (камера, микрофон)?")
            .setPositiveButton("Разрешить") { _, _ -> permissionRequest.grant(permissionRequest.resources) }
            .setNegativeButton("Запретить") { _, _ -> permissionRequest.deny() }
            .setOnCancelListener { permissionRequest.deny() }
            .show()
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        // The callback and origin go to the host handlers first, so they are already stored when
        // the system permission request below is launched.
        geolocationPromptHandler(callback)
        geolocationResultHandler(origin)

        val granted = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
        if (granted) {
            // The final false means the WebView does not keep this grant, so it can ask again on a
            // later request.
            callback?.invoke(origin, true, false)
        } else {
            // Both fine and coarse location are requested, but only fine location is checked above
            // to skip this step.
            permissionLauncher.launch(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }

    override fun onShowFileChooser(
        webView: android.webkit.WebView?,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // Returning true means the host takes over filePathCallback and must answer it for the
        // WebView to allow another file chooser.
        fileChooserHandler(filePathCallback, fileChooserParams)
        return true
    }
}
