/*
 * Picks what the current tab shows and hands the screen's shared state to the WebView factories
 * and refresh actions. When onlineAtStart is true, one refreshable WebView built by
 * MainWebViewFactory fills the screen and refreshes through TabAction. Otherwise the tab title
 * chooses between the news feed, a refreshable WebView built by WebViewFactory that reloads
 * through UrlLoadAction, and a profile WebView for profileUserId. Most MutableState parameters are
 * only passed on to those factories and actions. This function reads showOverlay, downloading,
 * statusText, pullEnabled and refreshing to draw overlays and gate refresh, and it both reads and
 * writes profileId.
 */
package ru.melsatix.melsatix24

import android.content.Context
import android.net.Uri
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import ru.melsatix.melsatix24.data.NewsScreenUnified

@Composable
fun AnimatedVisibilityScope.AnimatedWebViewContent(
    onlineAtStart: MutableState<Boolean?>,
    currentTitle: MutableState<String?>,
    profileUserId: MutableState<Int?>,
    context: Context,
    webViewHolder: MutableState<WebView?>,
    refreshing: MutableState<Boolean>,
    pullEnabled: MutableState<Boolean>,
    isTaxiPage: Boolean,
    showOverlay: MutableState<Boolean>,
    downloading: MutableState<Boolean>,
    statusText: MutableState<String?>,
    pageError: MutableState<Boolean>,
    profileId: MutableState<Int?>,
    menuOpen: State<Boolean>,
    customView: MutableState<View?>,
    myPageSegments: List<String>,
    pendingUrl: MutableState<String?>,
    savedOrientation: MutableState<Int?>,
    requestGeoPermission: ActivityResultLauncher<Array<String>>,
    setPendingCallback: (GeolocationPermissions.Callback?) -> Unit,
    setPendingOrigin: (String?) -> Unit,
    setWebView: (WebView?) -> Unit,
    allowedPage: MutableState<Boolean>,
    downloadId: MutableState<Long?>,
    onFileChooser: (ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Unit,
    baseUrl: String,
    activePageUrl: MutableState<String?>,
    contentReady: MutableState<Boolean?>,
    loadTimeoutJob: MutableState<Job?>,
    scope: CoroutineScope,
    authorized: MutableState<Boolean?>,
    tabUrls: Map<String, String>,
    customViewCallback: MutableState<WebChromeClient.CustomViewCallback?>
) {
    // Comparing with true keeps null out, so an unknown start state takes the title-based branch
    // below, the same as false.
    if (onlineAtStart.value == true) {
        // Refresh is enabled only off the taxi and chat pages and while the page allows it
        // (AndroidPull).
        PullToRefreshWebView(
            modifier = Modifier.fillMaxSize().imePadding(),
            enabled = !isTaxiPage && pullEnabled.value,
            refreshing = refreshing.readBoolState(),
            onRefresh = { TabAction(webViewHolder, refreshing, 4).invoke() },
            webViewFactory =
                MainWebViewFactory(
                    webViewHolder, setWebView, pendingUrl, tabUrls, baseUrl, scope,
                    downloading, statusText, downloadId, context, showOverlay, refreshing,
                    onlineAtStart, contentReady, authorized, pullEnabled, savedOrientation,
                    customView, customViewCallback, setPendingCallback, setPendingOrigin,
                    requestGeoPermission, onFileChooser, menuOpen, activePageUrl,
                    loadTimeoutJob, pageError, currentTitle
                ),
        )
        // Reading showOverlay.value here makes this composable recompose when the factory's
        // handlers flip it. 0x66FFFFFF is ARGB white with alpha 0x66 (102 of 255, about 40%),
        // which dims the page under the centred spinner.
        if (showOverlay.value) {
            Box(
                modifier = Modifier.fillMaxSize().background(Color(0x66FFFFFF))
            ) {
                LoadingSpinner(modifier = Modifier.align(Alignment.Center))
            }
        }
        // The progress text is drawn straight over the WebView with no backing. A null statusText
        // shows as an empty string, so while downloading is true the overlay can be blank.
        if (downloading.value) {
            Box(modifier = Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Puts a fixed 10dp gap above the status text inside the centred column.
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(text = statusText.value.orEmpty(), color = Color.White, fontSize = 16.sp)
                }
            }
        }
    } else {
        // The "Новости" title shows the news feed, the "Профиль" title gets a plain WebView without
        // pull-to-refresh; every other title gets the refreshable tab view.
        if (currentTitle.value == "Новости") {
            // Tapping a profile in the feed sets profileId, which makes the ProfileScreen block at
            // the end of this branch appear on the next recomposition.
            NewsScreenUnified(onProfileClick = { profileId.value = it })
        } else if (!(currentTitle.value == "Профиль")) {
            // Keying on the title makes Compose drop this subtree when the tab title changes. A
            // fresh PullToRefreshWebView with a new WebViewFactory is then composed for the new
            // tab instead of the previous one being reused.
            key(currentTitle.value) {
                // The enabled rule matches the online branch, but a pull here reloads through
                // UrlLoadAction with currentTitle rather than TabAction.
                PullToRefreshWebView(
                    modifier = Modifier.fillMaxSize(),
                    enabled = !isTaxiPage && pullEnabled.value,
                    refreshing = refreshing.readBoolState(),
                    onRefresh = {
                        UrlLoadAction(
                            webViewHolder, pendingUrl, tabUrls, baseUrl, refreshing, context, currentTitle
                        ).invoke()
                    },
                    webViewFactory =
                        WebViewFactory(
                            webViewHolder, setWebView, pendingUrl, tabUrls, baseUrl, scope,
                            downloading, statusText, downloadId, showOverlay, refreshing,
                            onlineAtStart, contentReady, authorized, pullEnabled, activePageUrl,
                            loadTimeoutJob, myPageSegments, allowedPage, context, pageError,
                            savedOrientation, customView, customViewCallback, setPendingCallback,
                            setPendingOrigin, requestGeoPermission, onFileChooser, currentTitle
                        ),
                )
                // Because this overlay sits inside the keyed block, it belongs to the current
                // tab's view and is recreated with it when the title changes.
                if (showOverlay.value) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(Color(0x66FFFFFF))
                    ) {
                        LoadingSpinner(modifier = Modifier.align(Alignment.Center))
                    }
                }
                if (downloading.value) {
                    Box(modifier = Modifier.fillMaxSize()) {
                        Column(
                            modifier = Modifier.align(Alignment.Center),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Spacer(modifier = Modifier.height(10.dp))
                            Text(text = statusText.value.orEmpty(), color = Color.White, fontSize = 16.sp)
                        }
                    }
                }
            }
        } else {
            // Read once so the factory captures a stable non-null value; while profileUserId is
            // null nothing is drawn for the profile tab.
            val userId = profileUserId.value
            if (userId != null) {
                // The factory runs only when the view is first created; a later change to
                // profileUserId does not rebuild this WebView.
                AndroidView(
                    // factory создаёт WebView и передаёт его обработчикам
                    factory = SimpleProfileWebViewFactory(
                        userId,
                        context,
                        webViewHolder,
                        setWebView
                    ),
                    modifier = Modifier.fillMaxSize().imePadding()
                )
            }
        }
        // The profile screen shows while a profile id is set; closing it clears the id, which
        // hides the screen on the next recomposition.
        if (profileId.value != null) {
            // This block sits only in the offline branch, so when onlineAtStart is true a set
            // profileId draws nothing here.
            ProfileScreen(
                profileId = profileId.value!!,
                onClose = { profileId.value = null }
            )
        }
    }
}
