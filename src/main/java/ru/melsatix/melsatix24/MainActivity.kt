/*
 * Hosts a Compose screen that shows either a settings screen or a WebView, and feeds that WebView
 * with URLs taken from push and deep-link intents. handleIntent writes to pendingUrl, which
 * WebViewScreen reads. Geolocation and file-chooser requests from the page are stored in fields
 * before a launcher starts, then answered and cleared in the launcher result. onResume and onPause
 * set AppState.running and register or unregister a local broadcast receiver. While the activity
 * is in the foreground, MyFirebaseMessagingService broadcasts pushes to it instead of posting a
 * system notification.
 */
package ru.melsatix.melsatix24

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebView

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import ru.melsatix.melsatix24.data.AppDatabase

class MainActivity : ComponentActivity() {

    /**
     * Set by WebViewScreen through setWebView; stays null until that callback runs, so fcmReceiver
     * shows nothing before then.
     */
    @JvmField internal var webView: WebView? = null
    @JvmField internal var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The callback and its origin are stored by WebViewScreen before a permission launcher starts,
     * and are read and cleared in the launcher result.
     */
    @JvmField internal var geolocationCallback: GeolocationPermissions.Callback? = null
    @JvmField internal var geolocationOrigin: String? = null
    /**
     * Compose state, so assigning a URL here in handleIntent makes WebViewScreen load it, even
     * after the first composition.
     */
    private val pendingUrl = mutableStateOf<String?>(null)
    // "Настройки уведомлений" open at the first refusal of the notification permission in this start.
    private val showSettings = mutableStateOf(false)
    /**
     * Plain field, not state: it only guards against opening the settings screen a second time in
     * the same activity instance.
     */
    private var settingsShown = false

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started.
     */
    @JvmField internal val pickMediaLauncher = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia()
    ) { uris: List<Uri> ->
        fileChooserCallback?.onReceiveValue(
            if (uris.isNotEmpty()) uris.toTypedArray() else null
        )
        // Cleared so a later result cannot answer a callback that was already used.
        fileChooserCallback = null
    }

    /* Multiple permissions */
    private val permissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.isNotEmpty() && permissions.values.all { it }
        // One denied permission, or a cancelled request, denies geolocation for the origin. Passing false for retain means
        // the page is asked again next time.
        if (allGranted) {
            geolocationCallback?.invoke(geolocationOrigin, true, false)
        } else {
            geolocationCallback?.invoke(geolocationOrigin, false, false)
        }
        // Cleared so a later permission result cannot answer a request that was already handled.
        geolocationCallback = null
        geolocationOrigin = null
    }

    /* Single permission */
    @JvmField internal val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // On either outcome the pending geolocation request gets an answer and is then
            // forgotten.
            geolocationCallback?.invoke(geolocationOrigin, true, false)
            geolocationCallback = null
            geolocationOrigin = null
        } else {
            geolocationCallback?.invoke(
                geolocationOrigin,
                false,
                false
            )
            geolocationCallback = null
            geolocationOrigin = null
            // A refusal opens SettingsScreen through showSettings; recomposition then swaps out
            // the WebView.
            if (!settingsShown) {
                settingsShown = true
                showSettings.value = true
            }
        }
    }

    private val fcmReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A broadcast missing either extra is dropped.
            val title = intent?.getStringExtra("title") ?: return
            val body = intent.getStringExtra("body") ?: return

            // Posting to the WebView runs the dialog on the UI thread; when webView is null, no
            // dialog is shown.
            webView?.post {
                showNotificationInApp(
                    context = this@MainActivity,
                    webView = webView,
                    title = title,
                    message = body
                )
            }
        }
    }

    fun handleIntent(intent: Intent?) {
        intent ?: return
        Log.i("MainActivity", "handleIntent called with intent: $intent")
        Log.i(
            "MainActivity",
            "FCM title: ${intent.getStringExtra("title")}, " +
                    "body: ${intent.getStringExtra("body")}"
        )

        // Проверяем orderId
        val orderId = intent.getStringExtra("order_id")
        if (!orderId.isNullOrEmpty()) {
            val urlToLoad = "https://www.city-portal.example/taxi/$orderId"
            Log.i("MainActivity", "Received orderId: $orderId, setting pendingUrl: $urlToLoad")
            pendingUrl.value = urlToLoad
        }

        // Проверяем deep link
        val data: Uri? = intent.data
        if (data != null) {
            Log.i("MainActivity", "Intent data URI: $data")

            // Проверяем path_segments
            val segments = data.pathSegments
            // Only the first path segment picks the case; any segment other than product or news
            // leaves pendingUrl as it was.
            if (segments.isNotEmpty()) {
                Log.i("MainActivity", "Path segments: $segments")
                when (segments[0]) {
                    "product", "news" -> {
                        val urlToLoad = "https://www.city-portal.example${data.path}"
                        Log.i(
                            "MainActivity",
                            "Deep link detected, setting pendingUrl: $urlToLoad"
                        )
                        pendingUrl.value = urlToLoad
                    }
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen is called before super.onCreate, as the splash screen library
        // requires.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)

        var keepSplashScreen = true
        // The splash screen stays visible until the first composition runs the LaunchedEffect
        // below and clears this flag.
        splashScreen.setKeepOnScreenCondition { keepSplashScreen }

        // Отладка WebView только в отладочной сборке
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

        // Обработка Push, deep link и FCM
        handleIntent(intent)

        sendPushToken(this, null)

        val db = AppDatabase.getInstance(this)

        setContent {
            val bgColor = if (isSystemInDarkTheme()) Color.Black else Color.White
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(bgColor),
                contentAlignment = Alignment.TopStart
            ) {
                // A Unit key makes this run once, when the Box first enters composition.
                LaunchedEffect(Unit) {
                    keepSplashScreen = false
                }

                // The settings screen replaces the WebView rather than covering it; onBack clears
                // the flag and the WebView is composed again.
                if (showSettings.value) {
                    SettingsScreen(
                        onBack = { showSettings.value = false },
                        onEnableNotifications = { MainActionFunction(this@MainActivity, 0).invoke() })
                } else {
                    val defaultUrl = AESObfuscator.decrypt(
                        AESObfuscator.encrypt("https://www.city-portal.example")
                    )

                    // The lambdas let WebViewScreen fill the activity fields that the launchers
                    // and fcmReceiver later read.
                    WebViewScreen(
                        initialUrl = defaultUrl,
                        requestGeoPermission = permissionsLauncher,
                        setPendingCallback = { geolocationCallback = it },
                        setPendingOrigin = { geolocationOrigin = it },
                        setWebView = { webView = it },
                        onFileChooser = { callback, _ ->
                            fileChooserCallback = callback
                            pickMediaLauncher.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
                            )
                        },
                        requestNotificationPermission = permissionLauncher,
                        getFcmToken = { sendPushToken(this@MainActivity, null) },
                        db = db,
                        pendingUrl = pendingUrl
                    )
                }
            }
        }
    }

    /**
     * Called when the activity is brought to front with a new intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents from a tapped notification arrive here when the activity already exists, and go
        // through the same URL routing as in onCreate.
        handleIntent(intent)
    }
    override fun onPause() {
        super.onPause()
        // While running is false, MyFirebaseMessagingService posts a system notification instead
        // of broadcasting to this activity.
        AppState.running = false
        // отписаться от сообщений
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fcmReceiver)
    }

    /**
     * Registration here pairs with unregistration in onPause, so fcmReceiver only gets messages
     * while the activity is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        AppState.running = true
        // подписка на сообщения от MyFirebaseMessagingService
        LocalBroadcastManager.getInstance(this).registerReceiver(
            fcmReceiver,
            IntentFilter("ru.melsatix.melsatix24.FCM_MESSAGE_RECEIVED")
        )
        sendPushToken(this, null)
    }

    override fun onStop() {
        super.onStop()
        // Writes in-memory WebView cookies to persistent storage, so a login survives if the
        // process is killed while in the background.
        CookieManager.getInstance().flush()
    }
}
