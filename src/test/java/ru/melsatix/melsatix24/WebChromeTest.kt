/*
 * Exercises the WebChromeClient that MainActivity installs on its WebView, taking it from the
 * shadow WebView and calling it directly as the WebView would. The file chooser, geolocation and
 * camera tests each play the system side: activity results through receiveResult or
 * answerPermissions, and dialogs through their buttons. Each then checks what reaches the page's
 * callback. The fullscreen tests pass a plain View as the custom view and check its size, the
 * system bars, the restored orientation and that the WebView's hide callback runs.
 */
package ru.melsatix.melsatix24

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.WindowInsets
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 14–17: the page's file chooser, geolocation prompt, camera/microphone request and fullscreen video. */
@RunWith(RobolectricTestRunner::class)
class WebChromeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Asks for multiple images and videos. createIntent would give GET_CONTENT, but the test
     * expects the photo picker action, so the client is expected to build its own intent from
     * these params.
     */
    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("image/*", "video/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /** Records the page's answer, as the WebView's request would. */
    private class Request : PermissionRequest() {
        /**
         * Stays null until the client answers. grant stores the granted resources and deny stores
         * an empty list, so a denial can be told apart from no answer.
         */
        var answer: List<String>? = null
        override fun getOrigin(): Uri = Uri.parse("https://www.city-portal.example")
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { answer = resources.toList() }
        override fun deny() { answer = emptyList() }
    }

    /**
     * It matches any Compose button. onNode fails unless exactly one matches, so the fullscreen
     * close button must be the only button then.
     */
    private val closeButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    @Test
    fun fileChooserLaunchesThePickerAndPassesThePickedUrisOrNull() {
        val controller = compose.launchMain()
        val activity = controller.get()
        val chrome = shadowOf(controller.webView).webChromeClient!!
        val picked = listOf(Uri.parse("content://media/picker/1"), Uri.parse("content://media/picker/2"))
        // It starts as an empty array, not null, so the later assertNull proves that the cancel
        // path really delivered null.
        var received: Array<Uri>? = emptyArray()

        // Returning true tells the WebView that the client took over the chooser and will answer
        // the callback.
        assertTrue(chrome.onShowFileChooser(controller.webView, { received = it }, params))
        val launched = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, launched.intent.action)
        // Both URIs arrive in ClipData, as a multiple selection does. They must reach the page in
        // the same order.
        val data = Intent().apply {
            clipData = ClipData.newRawUri(null, picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        }
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, data)
        assertEquals(picked, received?.toList())

        // Cancelled: the page gets null
        chrome.onShowFileChooser(controller.webView, { received = it }, params)
        // A cancelled pick comes back with RESULT_CANCELED and no data intent.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(received)
    }

    @Test
    fun geolocationPromptAsksLocationPermissionsAndAnswersThePage() {
        val controller = compose.launchMain()
        val activity = controller.get()
        // The launch's notification request is still pending. Answering it first makes the
        // location request the next started-for-result activity.
        answerPermissions(activity, granted = true) // the start's notification prompt
        compose.waitForIdle()
        val chrome = shadowOf(controller.webView).webChromeClient!!
        val origin = "https://www.city-portal.example"
        val answers = mutableListOf<Pair<String?, Boolean>>()
        // retain must be false: each answer holds only for this prompt and is not remembered by
        // the WebView.
        val callback = GeolocationPermissions.Callback { o, allow, retain -> answers += o to allow; assertFalse(retain) }

        // Both fine and coarse location are requested. A denial answers false, then a second
        // prompt that is granted answers true, so answers records false then true for the same
        // origin.
        chrome.onGeolocationPermissionsShowPrompt(origin, callback)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerPermissions(activity, granted = false)
        chrome.onGeolocationPermissionsShowPrompt(origin, callback)
        answerPermissions(activity, granted = true)
        assertEquals(listOf(origin to false, origin to true), answers)

        // Already granted: answered at once, nothing asked
        chrome.onGeolocationPermissionsShowPrompt(origin, callback)
        assertEquals(origin to true, answers.last())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun geolocationPromptCancelledBySystemIsDenied() {
        // At the first start the notification prompt is still open: Android cancels the location
        // request at once with empty arrays, which must not count as granted.
        val controller = compose.launchMain()
        // null at the start lets the assertion tell an explicit false apart from no answer at all.
        var allowed: Boolean? = null
        shadowOf(controller.webView).webChromeClient!!
            .onGeolocationPermissionsShowPrompt("https://www.city-portal.example") { _, allow, _ -> allowed = allow }
        assertEquals(false, allowed)
    }

    @Test
    fun cameraRequestShowsADialogThatGrantsOrDenies() {
        val controller = compose.launchMain()
        val chrome = shadowOf(controller.webView).webChromeClient!!
        // Sends a fresh request, acts on the newest dialog, then idles the main looper so the
        // dialog's listener runs before the answer is read.
        fun ask(answer: (AlertDialog) -> Unit): List<String>? {
            val request = Request()
            chrome.onPermissionRequest(request)
            answer(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
            shadowOf(Looper.getMainLooper()).idle()
            return request.answer
        }

        // Positive grants every requested resource. Negative and a plain cancel both end in deny.
        assertEquals(Request().resources.toList(), ask { it.getButton(AlertDialog.BUTTON_POSITIVE).performClick() })
        assertEquals(emptyList<String>(), ask { it.getButton(AlertDialog.BUTTON_NEGATIVE).performClick() })
        assertEquals(emptyList<String>(), ask { it.cancel() })
    }

    @Test
    fun fullscreenVideoFillsTheScreenHidesBarsAndHidingRestoresThem() {
        val controller = compose.launchMain()
        val activity = controller.get()
        val chrome = shadowOf(controller.webView).webChromeClient!!
        val insets = activity.window.insetsController!!
        val video = View(activity)
        var hidden = false
        // Portrait is set before the video is shown. The switch to landscape during fullscreen
        // must not survive the hide, so the orientation from show time has to be restored.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        chrome.onShowCustomView(video) { hidden = true }
        compose.waitForIdle()
        val content = activity.findViewById<View>(android.R.id.content)!!
        assertTrue(video.isAttachedToWindow)
        // The custom view must be laid out to exactly the content view's size.
        assertEquals(content.width to content.height, video.width to video.height)
        compose.onNode(closeButton).assertExists()
        // A zero systemBars bit in requestedVisibleTypes means the status and navigation bars are
        // hidden.
        assertEquals(0, insets.requestedVisibleTypes and WindowInsets.Type.systemBars())

        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        chrome.onHideCustomView()
        compose.waitForIdle()
        assertFalse(video.isAttachedToWindow)
        compose.onNode(closeButton).assertDoesNotExist()
        // After the hide, every systemBars bit is requested visible again.
        assertEquals(WindowInsets.Type.systemBars(), insets.requestedVisibleTypes and WindowInsets.Type.systemBars())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(hidden)
    }

    @Test
    fun closeButtonEndsTheFullscreenForThePage() {
        val controller = compose.launchMain()
        val video = View(controller.get())
        var hidden = false
        // The hide callback only flips a flag, so the test can see whether the client ever calls
        // it.
        shadowOf(controller.webView).webChromeClient!!.onShowCustomView(video) { hidden = true }
        compose.waitForIdle()

        // The Compose close button has to remove the view and also call the WebView's hide
        // callback.
        compose.onNode(closeButton).performClick()
        compose.waitForIdle()
        assertFalse(video.isAttachedToWindow)
        // The WebView must hear that its custom view was dismissed, else the page stays in fullscreen
        assertTrue(hidden)
    }
}
