/*
 * Robolectric tests of MainActivity that check which page the WebView loads for notification
 * extras, deep links, tab and menu taps, back presses and connectivity changes. They read the last
 * URL and headers from the WebView shadow.
 */
package ru.melsatix.melsatix24

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2, 6, 11 and 12: deep links and notification taps, tabs and menu, back, offline. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun notificationTapAndDeepLinksLoadTheirPages() {
        // An order_id extra opens that order's taxi page, here order 42.
        val intent = Intent(appContext, MainActivity::class.java).putExtra("order_id", "42")
        val controller = compose.launchMain(intent = intent)
        assertEquals("https://www.city-portal.example/taxi/42", shadowOf(controller.webView).lastLoadedUrl)

        // A VIEW intent sent to the already running activity also loads the link with the app
        // header.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.city-portal.example/news/7")))
        compose.waitForIdle()
        val shadow = shadowOf(controller.webView)
        assertEquals("https://www.city-portal.example/news/7", shadow.lastLoadedUrl)
        assertEquals("MelsatixApp", shadow.lastAdditionalHttpHeaders["X-App"])
    }

    @Test
    fun backGoesThroughHistoryThenMovesTheTaskToBack() {
        val controller = compose.launchMain()
        val shadow = shadowOf(controller.webView)
        shadow.setCanGoBack(true)
        // With history available, back calls goBack once.
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)

        shadow.setCanGoBack(false)
        controller.get().onBackPressedDispatcher.onBackPressed()
        // Without history the count stays at 1, and the task is moved to the background instead of
        // closing.
        assertEquals(1, shadow.goBackInvocations)
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack)
    }

    @Test
    fun lostConnectionShowsTheCheckAndRegainedBringsTheWebViewBack() {
        val controller = compose.launchMain()
        val cm = appContext.getSystemService(ConnectivityManager::class.java)!!
        // The real active network is taken before going offline, so it can be handed to the
        // callbacks by hand.
        val network = cm.activeNetwork!!
        setOnline(false)
        compose.waitForIdle()
        // Connectivity is reported both through setOnline and by calling onLost on every
        // registered callback directly.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        compose.waitForIdle()
        compose.onNodeWithText("Проверьте подключение к сети").assertExists()

        setOnline(true)
        compose.waitForIdle()
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        compose.waitForIdle()
        compose.onNodeWithText("Проверьте подключение к сети").assertDoesNotExist()
        // Coming back online loads the start page again.
        assertEquals("https://www.city-portal.example", shadowOf(controller.webView).lastLoadedUrl)
    }

    @Test
    fun tabsAndTheMoreMenuLoadTheirPages() {
        val controller = compose.launchMain(online = false)
        // Each bottom tab's content description maps to the path it loads.
        for ((tab, url) in listOf("Товары" to "product_list", "Такси" to "request/taxi/", "Доставка" to "delivery/")) {
            compose.onNodeWithContentDescription(tab).performClick()
            compose.waitForIdle()
            assertEquals("https://www.portal.example/$url", shadowOf(controller.webView).lastLoadedUrl)
        }
        // The more-menu button is found by its empty content description.
        compose.onNodeWithContentDescription("").performClick()
        compose.onNodeWithText("Избранные").performClick()
        compose.waitForIdle()
        assertEquals("https://www.portal.example/myfavorite", shadowOf(controller.webView).lastLoadedUrl)

        compose.onNodeWithContentDescription("").performClick()
        compose.onNodeWithText("Вход").performClick()
        // Вход opens the login dialog by running page script instead of loading a URL.
        assertEquals("window.openLoginModal()", shadowOf(controller.webView).lastEvaluatedJavascript)
        // Попутчик must not be offered in the menu.
        compose.onNodeWithText("Попутчик").assertDoesNotExist()
    }
}
