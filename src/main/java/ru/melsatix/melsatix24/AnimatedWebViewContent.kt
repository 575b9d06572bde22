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

/**
 * Chooses one of three content layouts from loading state and tab title; every flag is shared
 * state owned by the caller, so writes here are seen by the host screen.
 */
@Composable
fun AnimatedVisibilityScope.AnimatedWebViewContent(
    showLoading: MutableState<Boolean?>,
    currentTitle: MutableState<String?>,
    progress: MutableState<Int?>,
    context: Context,
    webViewHolder: MutableState<WebView?>,
    menuOpen: MutableState<Boolean>,
    hasError: MutableState<Boolean>,
    hasPendingLoad: Boolean,
    showOverlay: MutableState<Boolean>,
    showSpinner: MutableState<Boolean>,
    statusText: MutableState<String?>,
    pendingUrl: MutableState<Boolean>,
    pendingRequestCode: MutableState<Int?>,
    drawerState: State<Boolean>,
    downloadState: MutableState<View?>,
    history: List<String>,
    sessionUrl: MutableState<String?>,
    isFullscreen: MutableState<Int?>,
    fileLauncher: ActivityResultLauncher<Array<String>>,
    onLaunchFile: (GeolocationPermissions.Callback?) -> Unit,
    onResultCallback: (String?) -> Unit,
    onPageAction: (WebView?) -> Unit,
    pendingFile: MutableState<Boolean>,
    pageTitle: MutableState<Long?>,
    onMessage: (ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Unit,
    baseUrl: String,
    cookieState: MutableState<String?>,
    canGoBack: MutableState<Boolean?>,
    lastAction: MutableState<Job?>,
    scope: CoroutineScope,
    canGoForward: MutableState<Boolean?>,
    extraHeaders: Map<String, String>,
    dialogVisible: MutableState<WebChromeClient.CustomViewCallback?>
) {
    // Only true selects the loading layout; both false and null fall through to the tab layout.
    if (showLoading.value == true) {
        // Refresh is enabled only while no load is pending and the page allows it (AndroidPull).
        PullToRefreshWebView(
            modifier = Modifier.fillMaxSize().imePadding(),
            enabled = !hasPendingLoad && hasError.value,
            refreshing = menuOpen.readBoolState(),
            onRefresh = { TabAction(webViewHolder, menuOpen, 4).invoke() },
            webViewFactory =
                MainWebViewFactory(
                    webViewHolder, onPageAction, sessionUrl, extraHeaders, baseUrl, scope,
                    showSpinner, statusText, pageTitle, context, showOverlay, menuOpen, showLoading,
                    canGoBack, canGoForward, hasError, isFullscreen, downloadState, dialogVisible,
                    onLaunchFile, onResultCallback, fileLauncher, onMessage, drawerState, cookieState,
                    lastAction, pendingUrl, currentTitle
                ),
        )
        // Overlay and spinner are drawn after the web view, so they sit on top and cover it.
        if (showOverlay.value) {
            Box(
                modifier = Modifier.fillMaxSize().background(Color(0x66FFFFFF))
            ) {
                LoadingSpinner(modifier = Modifier.align(Alignment.Center))
            }
        }
        if (showSpinner.value) {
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
    } else {
        // The "Новости" title shows the news feed, the "Профиль" title gets a plain WebView without
        // pull-to-refresh; every other title gets the refreshable tab view.
        if (currentTitle.value == "Новости") {
            NewsScreenUnified(onProfileClick = { pendingRequestCode.value = it })
        } else if (!(currentTitle.value == "Профиль")) {
            // Keying on the title makes Compose drop the old view and build a new one whenever the
            // tab title changes, so each tab gets its own fresh WebView.
            key(currentTitle.value) {
                PullToRefreshWebView(
                    modifier = Modifier.fillMaxSize(),
                    enabled = !hasPendingLoad && hasError.value,
                    refreshing = menuOpen.readBoolState(),
                    onRefresh = {
                        UrlLoadAction(
                            webViewHolder, sessionUrl, extraHeaders, baseUrl, menuOpen, context, currentTitle
                        ).invoke()
                    },
                    webViewFactory =
                        WebViewFactory(
                            webViewHolder, onPageAction, sessionUrl, extraHeaders, baseUrl, scope,
                            showSpinner, statusText, pageTitle, showOverlay, menuOpen, showLoading,
                            canGoBack, canGoForward, hasError, cookieState, lastAction, history, pendingFile,
                            context, pendingUrl, isFullscreen, downloadState, dialogVisible,
                            onLaunchFile, onResultCallback, fileLauncher, onMessage, currentTitle
                        ),
                )
                // Same overlay and status text as the loading layout, repeated inside the key
                // block so they are rebuilt with the tab.
                if (showOverlay.value) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(Color(0x66FFFFFF))
                    ) {
                        LoadingSpinner(modifier = Modifier.align(Alignment.Center))
                    }
                }
                if (showSpinner.value) {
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
            // Read once so the factory captures a stable non-null value; while progress is null
            // nothing is drawn for the profile tab.
            val progressValue = progress.value
            if (progressValue != null) {
                // The factory runs only when the view is first created; a later change to progress
                // does not rebuild this WebView.
                AndroidView(
                    // factory создаёт WebView и передаёт его обработчикам
                    factory = SimpleProfileWebViewFactory(
                        progressValue,
                        context,
                        webViewHolder,
                        onPageAction
                    ),
                    modifier = Modifier.fillMaxSize().imePadding()
                )
            }
        }
        // The profile screen shows while a profile id is set; closing it clears the id, which
        // hides the screen on the next recomposition.
        if (pendingRequestCode.value != null) {
            ProfileScreen(
                profileId = pendingRequestCode.value!!,
                onClose = { pendingRequestCode.value = null }
            )
        }
    }
}
