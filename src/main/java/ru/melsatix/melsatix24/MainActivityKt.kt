/*
 * Builds the main screen of a WebView-based app in Compose, plus helpers for request headers,
 * connectivity checks and push-token registration. WebViewScreen keeps all screen state as
 * remembered MutableStates and passes them by reference to children such as AnimatedWebViewContent
 * and MoreMenu, which write them directly. Navigation runs through pendingUrl: a MoreMenu entry
 * writes it, and an effect in WebViewScreen loads it into the current WebView with headers from
 * buildHeaders. sendPushToken reads the notification status and cookies, then
 * postDeviceRegistration keeps a per-install id and posts the token on a background thread. The
 * flag helpers at the end only write or read Boolean states.
 */
@file:JvmName("MainActivityKt")

package ru.melsatix.melsatix24

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import ru.melsatix.melsatix24.data.AppDatabase
import ru.melsatix.melsatix24.data.ButtonData
import ru.melsatix.melsatix24.data.OfflineBottomNav
import kotlinx.coroutines.Job
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Draws a 270-degree orange arc and turns it one full revolution every 1000 ms with linear easing.
 * The size defaults to 40 dp and the stroke is 4 dp.
 */
@Composable
@JvmName("LoadingSpinner")
fun LoadingSpinner(
    modifier: Modifier,
    size: Dp = 40.dp,
) {


    // The rotation runs from 0 to 360 degrees, and 360 looks the same as 0, so RepeatMode.Restart
    // loops without a visible jump.
    val rotation by rememberInfiniteTransition().animateFloat(

        initialValue = 0f,

        targetValue = 360f,

        animationSpec = infiniteRepeatable(

            animation = tween(1000, easing = LinearEasing),

            repeatMode = RepeatMode.Restart

        )

    )

    // The rotation is applied in graphicsLayer, so the arc is always drawn from 0 degrees and only
    // the layer turns.
    Canvas(

        modifier = modifier

            .size(size)

            .graphicsLayer { rotationZ = rotation },

        onDraw = {
            drawArc(
                color = Color(0xFFFF9800),
                startAngle = 0f,
                sweepAngle = 270f,
                useCenter = false,
                style = Stroke(width = 4.dp.toPx())
            )
        }

    )

}

/**
 * Composes nothing while menuOpen is false. When open, a full-screen transparent backdrop catches
 * taps outside the panel and closes the menu.
 */
@Composable
fun MoreMenu(
    menuOpen: Boolean,
    onClose: () -> Unit,
    webViewState: MutableState<WebView?>,
    currentTab: String?,
    onSwitchTab: (String) -> Unit,
    pendingUrl: MutableState<String?>,
    activePageUrl: String?,
) {
    if (!menuOpen) return

    val activeTint = androidx.compose.ui.graphics.Color(0xFFFF9800)
    val inactiveTint = androidx.compose.ui.graphics.Color(0xFF333333)
    var loading = remember { mutableStateOf(false) }

    // pendingUrl takes precedence over the page actually shown, so an entry is highlighted as soon
    // as it is chosen, before its page finishes loading.
    val currentUrl = pendingUrl.value ?: activePageUrl

    val entries = listOf(
        Triple("Избранные", R.drawable.ic_nav_settings, AESObfuscator.encrypt("https://www.portal.example/myfavorite")),

        Triple("Попутчик", R.drawable.ic_nav_chat, AESObfuscator.encrypt("https://www.portal.example/ride_list")),

        Triple("Вход", R.drawable.ic_nav_profile, null),
    )

    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { onClose() }
        )
        // The panel sits bottom-right, is lifted 60 dp above the navigation-bar and IME insets,
        // and is kept between 120 and 160 dp wide.
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .navigationBarsPadding()
                .imePadding()
                .offset(y = (-60).dp)
                .widthIn(min = 120.dp, max = 160.dp)
                .shadow(4.dp, shape = RoundedCornerShape(8.dp))
                .background(
                    color = androidx.compose.ui.graphics.Color.White,
                    shape = RoundedCornerShape(8.dp)
                )
                // swallows taps on the menu so they don't reach the backdrop
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            entries.forEach { entry ->
                val label = entry.first
                val icon = entry.second
                val urlForCheck = entry.third?.let { AESObfuscator.decrypt(it) }
                // This is a case-insensitive prefix test, so the entry's URL followed by
                // "?page=2", or any deeper path under it, also counts as active.
                val active = urlForCheck != null && currentUrl != null && currentUrl.startsWith(
                    urlForCheck,
                    ignoreCase = true
                )

                // animateColorAsState is called inside forEach. This holds steady across
                // recompositions because the entry list always has the same three items in the
                // same order.
                val tint by animateColorAsState(
                    targetValue = if (active) activeTint else inactiveTint,
                    animationSpec = tween(150),
                    label = ""
                )


                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        // pendingUrl is set before the menu closes, and WebViewScreen loads it
                        // through its effect keyed on pendingUrl; "Вход" opens the page's login
                        // modal.
                        .clickable(
                            onClick = NavigationAction(
                                label, webViewState, urlForCheck, currentTab, pendingUrl,
                                onSwitchTab, onClose, loading
                            )
                        )
                        .padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        painter = painterResource(icon),
                        contentDescription = label,
                        modifier = Modifier.size(22.dp),
                        tint = tint
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(text = label, color = tint, fontSize = 12.sp)
                }
            }
        }
    }

    // Once loading is set and a WebView exists, this effect clears loading. It starts again only
    // when the WebView instance changes.
    if (loading.value && webViewState.value != null) {
        LaunchedEffect(webViewState.value) {

            loading.value = false
        }
    }
}

/**
 * Shows a full-screen WebView built by ProfileWebViewFactory for profileId. The close button is
 * declared after it in the Box, so it is drawn on top at the top-right corner.
 */
@Composable
fun ProfileScreen(
    profileId: Int,
    onClose: () -> Unit,
) {

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = ProfileWebViewFactory(profileId),
            modifier = Modifier.fillMaxSize()
        )


        IconButton(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp)
                .background(
                    color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.8f),
                    shape = CircleShape
                )
        ) {
            Icon(
                painter = painterResource(android.R.drawable.ic_menu_close_clear_cancel),
                contentDescription = null
            )
        }
    }

}

/**
 * The factory runs once to create the view around the WebView from webViewFactory.
 * SwipeRefreshUpdater runs on recomposition, so later changes to enabled and refreshing reach the
 * existing view instead of rebuilding it.
 */
@Composable
fun PullToRefreshWebView(
    modifier: Modifier,
    enabled: Boolean,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    webViewFactory: (Context) -> WebView,
) {



    AndroidView(
        factory = SwipeRefreshFactory(enabled, webViewFactory, onRefresh),
        modifier = modifier,
        update = SwipeRefreshUpdater(enabled, refreshing)
    )

}

/**
 * A static settings page. Both buttons only forward to the callbacks supplied by the caller.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onEnableNotifications: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Настройки уведомлений", fontSize = 22.sp)
        Spacer(Modifier.height(16.dp))
        val buttonColor = androidx.compose.ui.graphics.Color(0xFFFF9800)

        Button(
            onClick = onEnableNotifications,
            colors = ButtonDefaults.buttonColors(containerColor = buttonColor)
        ) { Text("Включить") }
        Spacer(Modifier.height(16.dp))
        Button(onClick = onBack,colors = ButtonDefaults.buttonColors(containerColor = buttonColor)) { Text("Назад") }
    }
}

// Tracks connectivity changes while the caller stays in composition.
@Composable
private fun rememberNetworkStatus(): State<Boolean> {
    val context = LocalContext.current
    // Starts as true, so the first frames assume the device is online until a callback says
    // otherwise.
    val isOnline = remember { mutableStateOf(true) }
    DisposableEffect(Unit) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                isOnline.value = true
            }

            // Another network may still be up when one is lost, so the state is recomputed from
            // the active network instead of being set to false.
            override fun onLost(network: Network) {
                isOnline.value = hasInternetConnection(context)
            }
        }
        // Only the system default network is tracked. If the service lookup yields null, nothing
        // is registered and the state stays true.
        cm?.registerDefaultNetworkCallback(callback)
        onDispose { cm?.unregisterNetworkCallback(callback) }
    }
    return isOnline
}

/**
 * WebViewScreen is the main screen. Its states are created once with remember and survive
 * recomposition, but not removal from composition.
 */
@Composable
fun WebViewScreen(
    initialUrl: String,
    requestGeoPermission: ActivityResultLauncher<Array<String>>,
    setPendingCallback: (GeolocationPermissions.Callback?) -> Unit,
    setPendingOrigin: (String?) -> Unit,
    setWebView: (WebView?) -> Unit,
    onFileChooser: (ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Unit,
    requestNotificationPermission: ActivityResultLauncher<String>,
    getFcmToken: () -> Unit,
    db: AppDatabase,
    pendingUrl: MutableState<String?>,
) {



    val menuOpen = remember { mutableStateOf(false) }
    val webView = remember { mutableStateOf<WebView?>(null) }
    val webLoad = remember { mutableStateOf(false) }
    val onlineAtStart = remember { mutableStateOf<Boolean?>(null) }
    val currentTab = remember { mutableStateOf<String?>(null) }
    val isOnline = rememberNetworkStatus()
    val customView = remember { mutableStateOf<View?>(null) }
    val customViewCallback = remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val pageLoading = remember { mutableStateOf(false) }
    val activePageUrl = remember { mutableStateOf<String?>(null) }
    val ctx = LocalContext.current
    val activity = ctx as? Activity
    val selectedTab = remember { mutableStateOf<String?>(null) }
    val pageError = remember { mutableStateOf(false) }
    val lastBackPress = remember { mutableStateOf(0L) }
    val loadingText = remember { mutableStateOf<String?>("Идёт загрузка…") }
    val profileUserId = remember { mutableStateOf<Int?>(null) }
    val pullEnabled = remember { mutableStateOf(true) }
    val downloading = remember { mutableStateOf(false) }
    val downloadId = remember { mutableStateOf<Long?>(null) }
    val profileId = remember { mutableStateOf<Int?>(null) }
    val savedOrientation = remember { mutableStateOf<Int?>(null) }
    val loadTimeoutJob = remember { mutableStateOf<Job?>(null) }
    val allowedPage = remember { mutableStateOf(false) }
    val contentReady = remember { mutableStateOf<Boolean?>(false) }
    val authorized = remember { mutableStateOf<Boolean?>(false) }
    val newsOnline = remember { mutableStateOf(false) }
    val loginChecked = remember { mutableStateOf<Boolean?>(null) }
    val loggedIn = remember { mutableStateOf<Boolean?>(null) }

    val isDarkTheme = isSystemInDarkTheme()
    val themeMode = if (isDarkTheme) "dark" else "light"
    val Новости = AESObfuscator.encrypt("https://www.portal.example/")
    val Товары = AESObfuscator.encrypt("https://www.portal.example/product_list")
    val Такси = AESObfuscator.encrypt("https://www.portal.example/request/taxi/")
    val Доставка = AESObfuscator.encrypt("https://www.portal.example/delivery/")
    val tabUrls = mapOf(
        "Новости" to Новости,
        "Товары" to Товары,
        "Такси" to Такси,
        "Доставка" to Доставка,
        "Профиль" to "",
    )
    // A URL counts as a taxi page if it contains any of these fragments, ignoring case.
    val taxiPaths = listOf("/request/taxi", "/taxi/", "/chat/")
    val coroutineScope = rememberCoroutineScope()

    // Here the page actually shown wins over a pending one, the reverse of MoreMenu.
    val urlForUi = activePageUrl.value ?: pendingUrl.value
    // If no URL is known yet, the selected tab decides instead. For example, with both URLs null
    // and currentTab "Такси", isTaxiPage is true.
    val isTaxiPage = urlForUi?.let { url ->
        taxiPaths.any { url.contains(it, ignoreCase = true) }
    } ?: (currentTab.value == "Такси")
    // These are the offline bottom-bar buttons. The four tabs set both currentTab and selectedTab,
    // and the unlabeled last button only toggles the menu.
    val buttons = listOf(
        ButtonData("Новости", R.drawable.ic_nav_home) {
            currentTab.value = "Новости"
            selectedTab.value = "Новости"
        },

        ButtonData("Товары", R.drawable.ic_nav_oliver) {
            currentTab.value = "Товары"
            selectedTab.value = "Товары"
        },

        ButtonData("Такси", R.drawable.ic_nav_2) {
            currentTab.value = "Такси"
            selectedTab.value = "Такси"
        },

        ButtonData("Доставка", R.drawable.ic_nav_cock) {
            currentTab.value = "Доставка"
            selectedTab.value = "Доставка"
        },

        ButtonData("", R.drawable.ic_nav_ikon_plus) {
            menuOpen.value = !menuOpen.value
        },
    )

    val myPageSegments = listOf("/myfavorite", "/ride_list")
    // Keyed on Unit, so the download effect is set up once per time this screen enters composition
    // and disposed when it leaves.
    DisposableEffect(Unit, effect = DownloadReceiverEffect(ctx, downloadId, downloading))

    // Back steps through the WebView history first. When there is none left, the task is moved to
    // the background instead of finishing the activity, so the activity and its WebView stay
    // alive.
    BackHandler {
        val wv = webView.value

        if (wv?.canGoBack() == true) {

            wv.goBack()

        } else {
            lastBackPress.value = System.currentTimeMillis()
            (ctx as? Activity)?.moveTaskToBack(true)
        }
    }

    // Keyed on both pendingUrl and themeMode, so a theme change reloads the pending URL with a
    // fresh X-System-Theme header. A null pendingUrl does nothing, and so does a WebView that is
    // not attached yet.
    LaunchedEffect(pendingUrl.value, themeMode) {
        val url = pendingUrl.value ?: return@LaunchedEffect
        webView.value?.loadUrl(url, buildHeaders(ctx, true))
    }

    // Runs once after the first frame. onlineAtStart becomes true only if both the callback state
    // and the active network's INTERNET capability say online.
    LaunchedEffect(Unit) { onlineAtStart.value = isOnline.value && hasInternetConnection(ctx) }

    // Until the start check runs, only the spinner is composed. Everything below, including the
    // permission, token and WebView effects, waits until onlineAtStart is set.
    if (onlineAtStart.value == null) {
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    if (isDarkTheme) Color.Black.copy(alpha = 0.4f)
                    else Color.White.copy(alpha = 0.4f)
                ),
            contentAlignment = Alignment.Center
        ) {
            LoadingSpinner(modifier = Modifier.align(Alignment.Center))
        }
        return
    }

    // Runs when onlineAtStart becomes non-null. The runtime notification permission exists only
    // from API 33, so older versions are never asked.
    LaunchedEffect(onlineAtStart.value) {
        // onlineAtStart is non-null at this point, so the check runs once, right after the start
        // check ends.
        if (onlineAtStart.value == true && Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // The token is requested only if the device was online at start.
    LaunchedEffect(onlineAtStart.value) {
        if (onlineAtStart.value == true) getFcmToken()
    }

    LaunchedEffect(onlineAtStart.value) {
        launchTitleEffect(currentTab, onlineAtStart)
    }

    // This effect and the next are keyed on Unit, and they sit after the early return, so they
    // start once, when the start check has finished.
    LaunchedEffect(Unit) { refreshNewsIfOnline(ctx, newsOnline, db) }

    LaunchedEffect(Unit) { launchLoginStatusEffect(ctx, loginChecked, loggedIn) }

    // Runs again whenever the system theme flips or a new WebView is attached. The script stores
    // the mode in a one-year cookie (Max-Age 31536000 seconds) and in both web storages, and calls
    // applyTheme or setTheme if the page defines them.
    LaunchedEffect(isDarkTheme, webView.value) {
        val mode = if (isDarkTheme) "dark" else "light"
        webView.value?.evaluateJavascript(
            """
        (function(){
          document.cookie='theme=' + encodeURIComponent('$mode') + '; Path=/; Max-Age=31536000; SameSite=Lax';
          if (window.applyTheme) window.applyTheme('$mode');
          if (window.setTheme) window.setTheme('$mode');
          try { localStorage.setItem('theme', '$mode'); } catch(e){}
          try { sessionStorage.setItem('theme', '$mode'); } catch(e){}
        })();
    """.trimIndent(),
            null
        )
        applyThemeToWebView(webView, isDarkTheme)
    }

    // The status-bar, navigation-bar and IME insets are applied once here for everything below.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .statusBarsPadding()
            .imePadding()
    ) {

        Column(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.weight(1f)) {
                // The two AnimatedVisibility blocks use opposite conditions on isOnline. Outside
                // their enter and exit animations, only one of the offline content and the WebView
                // content is shown.
                androidx.compose.animation.AnimatedVisibility(
                    visible = !isOnline.value,
                    content = ComposableSingletons.MainActivityKt.connectionCheckLambda
                )
                androidx.compose.animation.AnimatedVisibility(visible = isOnline.value) {
                    AnimatedWebViewContent(
                        onlineAtStart = onlineAtStart,
                        currentTitle = currentTab,
                        profileUserId = profileUserId,
                        context = ctx,
                        webViewHolder = webView,
                        refreshing = refreshing,
                        pullEnabled = pullEnabled,
                        isTaxiPage = isTaxiPage,
                        showOverlay = pageLoading,
                        downloading = downloading,
                        statusText = loadingText,
                        pageError = pageError,
                        profileId = profileId,
                        menuOpen = menuOpen,
                        customView = customView,
                        myPageSegments = myPageSegments,
                        pendingUrl = pendingUrl,
                        savedOrientation = savedOrientation,
                        requestGeoPermission = requestGeoPermission,
                        setPendingCallback = setPendingCallback,
                        setPendingOrigin = setPendingOrigin,
                        setWebView = setWebView,
                        allowedPage = allowedPage,
                        downloadId = downloadId,
                        onFileChooser = onFileChooser,
                        baseUrl = initialUrl,
                        activePageUrl = activePageUrl,
                        contentReady = contentReady,
                        loadTimeoutJob = loadTimeoutJob,
                        scope = coroutineScope,
                        authorized = authorized,
                        tabUrls = tabUrls,
                        customViewCallback = customViewCallback
                    )
                }
            }

            // The bottom navigation appears only when the app started offline. A later
            // reconnection does not hide it, because onlineAtStart is set only once.
            if (onlineAtStart.value == false) {
                OfflineBottomNav(buttons, selectedTab.value) { it.onClick() }
            }
        }

        // A fullscreen view handed over by the WebView is stacked over the normal content, with
        // its own close button.
        if (customView.value != null) {
            // The factory runs once per AndroidView instance, so it reads customView only when
            // this block first enters composition.
            AndroidView(
                factory = { customView.value!! },
                modifier = Modifier.fillMaxSize()
            )

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(12.dp)
            ) {
                // Closing restores free orientation, removes the fullscreen view from composition
                // and tells the WebView that its fullscreen view is gone.
                IconButton(
                    onClick = {
                        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        customView.value = null
                        customViewCallback.value?.onCustomViewHidden()
                    },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(44.dp)
                        .background(
                            Color.Black.copy(alpha = 0.45f),   // тёмная полупрозрачная подложка
                            shape = CircleShape
                        )
                ) {
                    Icon(
                        painter = painterResource(id = android.R.drawable.ic_menu_close_clear_cancel),
                        contentDescription = null
                    )
                }
            }
        }

        // MoreMenu gets the live webView and pendingUrl states, so a chosen entry reaches the
        // effect on pendingUrl above.
        if (menuOpen.value) {
            MoreMenu(
                menuOpen = menuOpen.value,
                onClose = { menuOpen.value = false },
                webViewState = webView,
                currentTab = currentTab.value,
                onSwitchTab = { currentTab.value = it },
                pendingUrl = pendingUrl,
                activePageUrl = activePageUrl.value
            )
        }

        // Reloads once when webLoad turns true, then resets it, so later recompositions or WebView
        // changes do not reload again.
        LaunchedEffect(webLoad.value, webView.value) {
            if (webLoad.value) {
                webView.value?.reload()
                webLoad.value = false
            }
        }
    }
}

/**
 * Returns the headers in insertion order. X-App is added only when rideHostOnly is true, and
 * X-System-Theme is always added. For example, a night-mode device with rideHostOnly false gets
 * just X-System-Theme: dark.
 */
fun buildHeaders(ctx: Context, rideHostOnly: Boolean): LinkedHashMap<String, String> {
    val headers = LinkedHashMap<String, String>()
    if (rideHostOnly) headers["X-App"] = "MelsatixApp"
    // Masking leaves only the night bits of uiMode. Both UI_MODE_NIGHT_NO and
    // UI_MODE_NIGHT_UNDEFINED fall to "light".
    val themeHeader = when (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
        Configuration.UI_MODE_NIGHT_YES -> "dark"
        else -> "light"
    }
    headers["X-System-Theme"] = themeHeader
    return headers
}

/**
 * Returns true only when the active network reports the INTERNET capability. A missing service, no
 * active network or null capabilities each give false, and no request is made to confirm
 * reachability.
 */
fun hasInternetConnection(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
    return caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}

/**
 * The notification status and the site cookie are read on the calling thread before any token is
 * known, so both reflect the moment of the call.
 */
fun sendPushToken(context: Context, fcm: String?) {
    val enabled = areNotificationsEnabled(context)
    val cookie = CookieManager.getInstance().getCookie("https://www.portal.example")


    // A given non-empty token is posted directly. Otherwise FirebaseMessaging is asked for one
    // asynchronously, and if that task fails no listener fires and nothing is posted.
    if (!fcm.isNullOrEmpty()) {
        postDeviceRegistration(context, cookie, enabled, fcm)
        return
    }

    FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
        postDeviceRegistration(context, cookie, enabled, token)
    }
}

/**
 * The app-level notification switch must be on. From API 33 the POST_NOTIFICATIONS grant is also
 * required, while below 33 only the switch counts.
 */
fun areNotificationsEnabled(context: Context): Boolean {
    val base = NotificationManagerCompat.from(context).areNotificationsEnabled()
    val hasPost = if (Build.VERSION.SDK_INT >= 33) {
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) ==
                PackageManager.PERMISSION_GRANTED
    } else true
    return base && hasPost
}

fun postDeviceRegistration(
    context: Context,
    cookie: String?,
    enabled: Boolean,
    token: String
) {
    // A random UUID is created on the first call and stored, so every later registration from this
    // install sends the same installation_id. apply() writes it to disk asynchronously.
    val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    var instId = prefs.getString("installation_id", null)
    if (instId == null) {
        instId = UUID.randomUUID().toString()
        prefs.edit().putString("installation_id", instId).apply()
    }
    // The JSON body is built on the calling thread; only the network exchange moves to the new
    // thread.
    val json = JSONObject().apply {
        put("token", token)
        put("installation_id", instId)
        put("notifications_enabled", enabled)
        put("platform", "android")
    }
    val body = json.toString()
    // A new Thread runs the blocking HTTP call. The caller gets no result, and any exception,
    // including an error status, is caught and dropped.
    Thread {
        try {
            val connection = URL("https://www.newsportal.example/save_fcm_token/").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            // The Cookie header is sent only when the cookie string is present and non-empty.
            if (!cookie.isNullOrEmpty()) connection.setRequestProperty("Cookie", cookie)
            // doOutput must be set before outputStream is opened, or the body cannot be written.
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
            // Reading the response completes the request; an error status throws and is ignored.
            connection.inputStream.close()
        } catch (_: Exception) {
        }
    }.start()
}

// Флаги состояния: запись и чтение Boolean-состояния экрана.
fun setVisibleFlag(state: MutableState<in Boolean>, value: Boolean) {
    // Each of these setters writes the given Boolean into the state. MutableState<in Boolean> also
    // accepts a MutableState<Boolean?> or MutableState<Any>.
    state.value = value
}

fun setNotifyFlag(state: MutableState<in Boolean>, value: Boolean) {
    state.value = value
}

fun setPendingFlag(state: MutableState<in Boolean>, value: Boolean) {
    state.value = value
}

fun setRefreshFlag(state: MutableState<in Boolean>, value: Boolean) {
    state.value = value
}

fun setSecondaryFlag(state: MutableState<in Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The extension form of the same write, for call sites that hold the state as a receiver.
 */
fun MutableState<in Boolean>.setBoolState(value: Boolean) {
    this.value = value
}

/**
 * Only a stored true reads as true; null and false both read as false.
 */
fun State<Boolean?>.readBoolState(): Boolean = value == true
