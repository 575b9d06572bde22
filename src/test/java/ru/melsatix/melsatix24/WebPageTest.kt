/*
 * Tests MainActivity's WebViewClient, its JavaScript bridges and the loading UI. request fakes the
 * WebResourceRequest the WebView would pass, so the clients can be called directly. swipe fires
 * the SwipeRefreshLayout listener as a finished drag does. advance moves the Compose main clock
 * past the clients' timeouts. overlayShown renders the window and looks for the spinner's colour.
 * ScriptsWebView records every evaluated script, so the dark-theme test can check all theme
 * scripts, not just the last one.
 */
package ru.melsatix.melsatix24

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import stubs.portal.PortalStub

/** Jobs 7, 8, 10 and 13: links inside pages, page bridges, pull to refresh and loading, theme. */
@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** A request as the WebView hands it to its client. */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        // hasGesture is true so each fake request looks like a link the user tapped.
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The WebView's direct parent must be the SwipeRefreshLayout, or this cast fails.
     */
    private val ActivityController<MainActivity>.refresh get() = webView.parent as SwipeRefreshLayout

    /** The swipe: SwipeRefreshLayout calls its OnRefreshListener once the drag is long enough. */
    private fun SwipeRefreshLayout.swipe() {
        // mListener is a private field of SwipeRefreshLayout and is reached by reflection, so the
        // lookup throws if the library names it otherwise.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Lets virtual time pass for the clients' timeout coroutine. */
    private fun advance(ms: Long) {
        // The main clock is virtual. waitForIdle then lets the timed-out coroutine's state changes
        // reach the views before a check.
        compose.mainClock.advanceTimeBy(ms)
        compose.waitForIdle()
    }

    /** The loading overlay's spinner is the only thing drawn in its orange on the portal screen. */
    private fun overlayShown(controller: ActivityController<MainActivity>): Boolean {
        val view = controller.get().window.decorView
        // Bitmap.createBitmap throws on a zero width or height, so the decor view must already be
        // laid out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The ARGB value is compared exactly, so only solidly painted pixels in that colour count.
        return pixels.any { it == 0xFFFF9800.toInt() }
    }

    @Test
    fun linksOpenDialerAndMailOrLoadWithTheAppHeaders() {
        val controller = compose.launchMain()
        val webView = controller.webView
        val client = shadowOf(webView).webViewClient
        val activity = shadowOf(controller.get())
        // Intents started during launch are cleared, so each nextStartedActivity below returns
        // only what a link started.
        activity.clearNextStartedActivities()

        // true means the client handled the URL itself and the WebView loads nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+79001234567")))
        val dial = activity.nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+79001234567", dial.dataString)

        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:info@city-portal.example")))
        val mail = activity.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:info@city-portal.example", mail.dataString)

        // A link for another app goes to the system, not into the page
        assertTrue(client.shouldOverrideUrlLoading(webView, request("whatsapp://send?text=hi")))
        // Only the data string is checked: the intent must carry the original link unchanged.
        assertEquals("whatsapp://send?text=hi", activity.nextStartedActivity.dataString)

        // A portal https link is still handled by the client, which loads it itself with the app
        // headers and starts no other activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://www.city-portal.example/product/5")))
        val shadow = shadowOf(webView)
        assertEquals("https://www.city-portal.example/product/5", shadow.lastLoadedUrl)
        // The theme header reads light because the default configuration is not in night mode.
        assertEquals(mapOf("X-App" to "MelsatixApp", "X-System-Theme" to "light"), shadow.lastAdditionalHttpHeaders)
        assertNull(activity.nextStartedActivity)
    }

    @Test
    fun tabPagesCheckPortalAccessOnceAndSendXAppOnlyToThePortal() {
        val portal = PortalStub.start().apply { reset() }
        val controller = compose.launchMain(online = false)
        // Switching to the "Товары" tab gives the pages whose requests the client checks against
        // the portal.
        compose.onNodeWithContentDescription("Товары").performClick()
        compose.waitForIdle()
        val webView = controller.webView
        val client = shadowOf(webView).webViewClient

        // A main-frame portal request makes the client send a HEAD request to the stub in the
        // background. awaitTrue waits until it arrives.
        client.shouldInterceptRequest(webView, request("https://www.city-portal.example/check/1"))
        awaitTrue { portal.requests("/check/1").isNotEmpty() }
        assertEquals("HEAD", portal.requests("/check/1").single().method())
        // A second main-frame request and a subframe request follow. The sleep gives any further
        // HEAD time to reach the stub, so the assertion proves that only the first one was sent.
        client.shouldInterceptRequest(webView, request("https://www.city-portal.example/check/2"))
        client.shouldInterceptRequest(webView, request("https://www.city-portal.example/check/3", mainFrame = false))
        Thread.sleep(500)
        assertEquals(listOf("/check/1"), portal.requests().filter { it.method() == "HEAD" }.map { it.path() })

        val shadow = shadowOf(webView)
        client.shouldOverrideUrlLoading(webView, request("https://www.city-portal.example/news/1"))
        assertEquals("MelsatixApp", shadow.lastAdditionalHttpHeaders["X-App"])
        // A foreign host is loaded with the theme header only. X-App goes to the portal alone.
        client.shouldOverrideUrlLoading(webView, request("https://maps.example.org/route"))
        assertEquals("https://maps.example.org/route", shadow.lastLoadedUrl)
        assertEquals(mapOf("X-System-Theme" to "light"), shadow.lastAdditionalHttpHeaders)
        // A non-web scheme is handled without loading it, so the last loaded URL stays the map
        // route.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("whatsapp://send?text=hi")))
        assertEquals("https://maps.example.org/route", shadow.lastLoadedUrl)
    }

    @Test
    fun pageBridgesShareSwitchRefreshAndChangeTheScreen() {
        val controller = compose.launchMain()
        val webView = controller.webView
        val shadow = shadowOf(webView)

        (shadow.getJavascriptInterface("AndroidShare") as ProductShareBridge)
            .shareProduct("Велосипед", "Почти новый", "https://www.city-portal.example/product/5")
        val chooser = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Велосипед", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // The shared text is the description, a newline, then the product URL.
        assertEquals("Почти новый\nhttps://www.city-portal.example/product/5", send.getStringExtra(Intent.EXTRA_TEXT))

        val pull = shadow.getJavascriptInterface("AndroidPull") as PullToRefreshBridge
        assertTrue(controller.refresh.isEnabled)
        // waitForIdle after each bridge call lets the resulting UI change land before isEnabled is
        // read.
        pull.setPullToRefreshEnabled(false)
        compose.waitForIdle()
        assertFalse(controller.refresh.isEnabled)
        pull.setPullToRefreshEnabled(true)
        compose.waitForIdle()
        assertTrue(controller.refresh.isEnabled)

        val app = shadow.getJavascriptInterface("AndroidApp") as WebViewJsBridge
        // A swipe sets the refreshing flag, and contentReady from the page clears it.
        controller.refresh.swipe()
        compose.waitForIdle()
        assertTrue(controller.refresh.isRefreshing)
        app.contentReady()
        compose.waitForIdle()
        assertFalse(controller.refresh.isRefreshing)
        // authChanged takes the strings "false" and "true". False hides the WebView and true shows
        // it again.
        app.authChanged("false")
        compose.waitForIdle()
        assertEquals(View.GONE, webView.visibility)
        app.authChanged("true")
        compose.waitForIdle()
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun swipeReloadsExceptOnTaxiAndChatPagesAndTheTimeoutEndsIt() {
        val controller = compose.launchMain()
        val webView = controller.webView
        val client = shadowOf(webView).webViewClient

        controller.refresh.swipe()
        compose.waitForIdle()
        // One swipe gives exactly one reload of the current page.
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertTrue(controller.refresh.isRefreshing)
        client.onPageFinished(webView, "https://www.city-portal.example/")
        compose.waitForIdle()
        assertFalse(controller.refresh.isRefreshing)

        // a page that never finishes: after 8 s the refresh flag is cleared anyway
        controller.refresh.swipe()
        // The checks at 7 000 and then 8 500 ms bracket the timeout, which ends a refresh that
        // onPageFinished never closes.
        client.onPageStarted(webView, "https://www.city-portal.example/news/3", null)
        advance(7_000)
        assertTrue(controller.refresh.isRefreshing)
        advance(1_500)
        assertFalse(controller.refresh.isRefreshing)

        for ((url, enabled) in listOf(
            "https://www.city-portal.example/taxi/42" to false,
            "https://www.city-portal.example/chat/12" to false,
            "https://www.city-portal.example/news/1" to true,
        )) {
            // Taxi and chat pages disable the swipe. The news page after them must switch it back
            // on, so the order of this list matters.
            client.onPageFinished(webView, url)
            compose.waitForIdle()
            assertEquals(url, enabled, controller.refresh.isEnabled)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun overlayShowsWhileLoadingUntil80PercentFinishOrTimeout() {
        val controller = compose.launchMain()
        val webView = controller.webView
        val client = shadowOf(webView).webViewClient
        val chrome = shadowOf(webView).webChromeClient
        val url = "https://www.city-portal.example/news/1"
        // Before any page starts, no overlay pixel may be drawn.
        assertFalse(overlayShown(controller))

        client.onPageStarted(webView, url, null)
        compose.waitForIdle()
        assertTrue(overlayShown(controller))
        // At 50 % progress the overlay stays, and at 80 % it goes away.
        chrome.onProgressChanged(webView, 50)
        compose.waitForIdle()
        assertTrue(overlayShown(controller))
        chrome.onProgressChanged(webView, 80)
        compose.waitForIdle()
        assertFalse(overlayShown(controller))

        client.onPageStarted(webView, url, null)
        compose.waitForIdle()
        assertTrue(overlayShown(controller))
        // onPageFinished also hides the overlay, without any progress report.
        client.onPageFinished(webView, url)
        compose.waitForIdle()
        assertFalse(overlayShown(controller))

        client.onPageStarted(webView, url, null)
        // With neither progress nor finish, the same timeout window (shown at 7 000 ms, gone by 8
        // 500 ms) removes the overlay.
        advance(7_000)
        assertTrue(overlayShown(controller))
        advance(1_500)
        assertFalse(overlayShown(controller))
    }

    @Test
    @Config(shadows = [ScriptsWebView::class])
    fun darkSystemModeReachesThePageAndItsHeader() {
        // The night qualifier is set before launch, so the activity reads dark mode from its first
        // configuration.
        RuntimeEnvironment.setQualifiers("+night")
        val controller = compose.launchMain()
        // Shadow.extract returns the ScriptsWebView shadow that @Config installs for this test.
        val shadow = Shadow.extract<ScriptsWebView>(controller.webView)
        assertEquals("dark", shadow.lastAdditionalHttpHeaders["X-System-Theme"])
        val scripts = shadow.scripts.joinToString("\n")
        // Each fragment must appear in some evaluated script. The fragment is also the assertion
        // message, which names the missing one.
        for (part in listOf(
            "'theme=' + encodeURIComponent('dark')", "window.setTheme('dark')", "localStorage.setItem('theme', 'dark')",
            "sessionStorage.setItem('theme', 'dark')", "applyResolvedThemeFromAndroid('dark')", "toggle('dark-theme', true)",
        )) assertTrue(part, scripts.contains(part))
    }
}

/** ShadowWebView keeps only the last script; this one keeps them all. */
@Implements(WebView::class)
class ScriptsWebView : ShadowWebView() {
    /**
     * Every script passed to evaluateJavascript, in call order.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calling super keeps the base shadow's own recording of the script.
        super.evaluateJavascript(script, callback)
    }
}
