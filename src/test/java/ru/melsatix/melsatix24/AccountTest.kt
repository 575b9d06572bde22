/*
 * Robolectric tests that drive the app against PortalStub and read back what the stub received.
 * They share the CookieManager singleton and the stub, which each test instance resets. The tests
 * check push token registration, logout and the login status check.
 */
package ru.melsatix.melsatix24

import android.content.Context
import android.webkit.CookieManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.portal.PortalStub

/** Jobs 4, 9 and 22: push token registration, logout from the page, login status. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * JUnit makes a new instance for each test, so every test starts with an empty stub record.
     */
    private val portal = PortalStub.start().apply { reset() }
    private val cookies = CookieManager.getInstance()

    @Test
    fun pushTokenIsRegisteredWithTheCookieAndAKeptInstallationId() {
        cookies.setCookie("https://www.portal.example", "sessionid=abc")
        // One token arrives through the messaging service's onNewToken and the other through
        // sendPushToken directly. Registration runs asynchronously, hence the wait for both.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("tok-1")
        sendPushToken(appContext, "tok-2")
        awaitTrue { portal.registrations().size == 2 }

        val first = portal.registration("tok-1")
        val second = portal.registration("tok-2")
        assertEquals("sessionid=abc", first.cookie)
        assertEquals("android", first.platform)
        assertEquals(false, first.notificationsEnabled)
        // The same installation id is sent on both registrations.
        assertEquals(first.installationId, second.installationId)
    }

    @Test
    fun logoutDeletesTheTokenClearsTheSessionAndReloadsTheStartPage() {
        // the device already holds an FCM token in Firebase's own store, as after an earlier start
        val store = FirebaseMessaging::class.java.getDeclaredMethod("getStore", Context::class.java)
            .apply { isAccessible = true }.invoke(null, appContext)
        // A token is saved into the token store reached above by reflection, so the app finds a
        // cached token when it starts.
        store.javaClass.getDeclaredMethod("saveToken", *Array(4) { String::class.java })
            .apply { isAccessible = true }.invoke(store, "", "100000000000", "tok-9", "1")
        val controller = compose.launchMain()
        cookies.setCookie("https://www.portal.example", "sessionid=abc")
        val prefs = appContext.getSharedPreferences("app_prefs", 0)
        // The stored installation id shows that the start-up registration with the cached token
        // has run.
        awaitTrue { prefs.contains("installation_id") } // registered at start with the cached token
        val installationId = prefs.getString("installation_id", null)
        // An extra preference that logout is expected to remove; afterwards only installation_id
        // may remain.
        prefs.edit().putString("last_tab", "Такси").commit()

        (shadowOf(controller.webView).getJavascriptInterface("AndroidApp") as WebViewJsBridge).logout()
        // Waiting for the start page to load again shows that the bridge's logout has finished.
        awaitTrue { shadowOf(controller.webView).lastLoadedUrl == "https://www.newsportal.example/" }

        val deletion = portal.deletions().single()
        assertEquals("tok-9", deletion.token())
        assertEquals("sessionid=abc", deletion.cookie())
        assertNull(cookies.getCookie("https://www.portal.example"))
        assertEquals(mapOf("installation_id" to installationId), prefs.all)
    }

    @Test
    fun loginStatusIsAskedOnlineAndFollowsThePortalsAnswer() = runBlocking {
        // An offline start makes no auth check, and an online start makes exactly one.
        compose.launchMain(online = false)
        assertEquals(0, portal.checkAuthCount())
        compose.launchMain(online = true)
        awaitTrue { portal.checkAuthCount() == 1 }

        portal.addSession("abc")
        cookies.setCookie("https://www.portal.example", "sessionid=abc")
        val asked = mutableStateOf<Boolean?>(null)
        val loggedIn = mutableStateOf<Boolean?>(null)
        launchLoginStatusEffect(appContext, asked, loggedIn)
        // Each launchLoginStatusEffect call has set loggedIn by the time it returns. The value is
        // true for a session the stub knows, and false once the cookie names an unknown session.
        assertEquals(true, loggedIn.value)
        cookies.setCookie("https://www.portal.example", "sessionid=other")
        launchLoginStatusEffect(appContext, asked, loggedIn)
        assertEquals(false, loggedIn.value)
    }
}
