/*
 * Covers push messages and the notification permission flow. push builds a fresh
 * MyFirebaseMessagingService through Robolectric and hands it a data-only RemoteMessage, calling
 * the service's handler directly. The first test expects an in-app dialog while MainActivity is
 * resumed, a posted notification once it is paused and the permission is granted, and nothing new
 * once the permission is denied. The second test walks the refused-permission path through the
 * settings screen, using answerPermissions to play the system's permission screen.
 */
package ru.melsatix.melsatix24

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 3 and 5: push messages, the notification permission and its settings screen. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each read takes a fresh shadow of the NotificationManager and sees everything
     * posted so far.
     */
    private val notifications get() = shadowOf(appContext.getSystemService(NotificationManager::class.java)!!)

    /**
     * The pairs are spread into the message's data map. "app@fcm" only fills the builder's
     * required recipient argument.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("app@fcm").setData(mapOf(*data)).build())

    @Test
    fun pushShowsInTheAppInForegroundAndAsANotificationInBackground() {
        val controller = compose.launchMain()
        push("title" to "Заказ", "body" to "Такси приехало")
        compose.waitForIdle()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Заказ", dialog.title)
        assertEquals("Такси приехало", dialog.message)

        // Pausing takes the activity out of the foreground, so the next message must become a
        // system notification instead of a dialog.
        controller.pause()
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("title" to "Заказ", "body" to "Водитель ждёт", "order_id" to "42")
        // single() also proves that the earlier foreground message posted no notification.
        val posted = notifications.allNotifications.single()
        assertEquals("default_channel", posted.channelId)
        // The shadow's savedIntent is what a tap would start. Its extras must carry the message's
        // data, order_id included, into MainActivity.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("42", tap.getStringExtra("order_id"))
        assertEquals("Водитель ждёт", tap.getStringExtra("body"))

        shadowOf(appContext as Application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("title" to "Заказ", "body" to "Ещё одно")
        // The count stays at 1 because a push with the permission denied posts nothing.
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test
    fun refusedPermissionOpensSettingsOnceWhichAskAgainAndCloseToThePortal() {
        val controller = compose.launchMain()
        val activity = controller.get()
        // The launch itself must request POST_NOTIFICATIONS. A refusal then leads to the settings
        // screen.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answerPermissions(activity, granted = false)
        compose.waitForIdle()
        compose.onNodeWithText("Настройки уведомлений").assertExists()

        // "Включить" asks the system again, and a second refusal keeps the settings screen open.
        compose.onNodeWithText("Включить").performClick()
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answerPermissions(activity, granted = false)
        compose.waitForIdle()
        compose.onNodeWithText("Настройки уведомлений").assertExists()

        // Back on the portal its start check asks again; Android refuses at once, the portal stays
        compose.onNodeWithText("Назад").performClick()
        compose.waitForIdle()
        // This answer refuses the portal's own start check. The settings screen must not return,
        // and the WebView must still be attached.
        answerPermissions(activity, granted = false)
        compose.waitForIdle()
        compose.onNodeWithText("Настройки уведомлений").assertDoesNotExist()
        assertTrue(controller.webView.isAttachedToWindow)
    }
}
