/*
 * Starts MainActivity under Robolectric against PortalStub, both online and offline. It checks
 * what the first screen loads or shows, then saves a screenshot and prints the screen's texts for
 * each start.
 */
package ru.melsatix.melsatix24

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.portal.PortalStub
import java.io.File

/**
 * Jobs 1 and 12 (start offline), and the README's start command: prints the first screen's texts
 * and saves a screenshot, started online and offline.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsWithThePortalStartPage() {
        PortalStub.start()
        val controller = compose.launchMain(online = true)
        val shadow = shadowOf(controller.webView)
        assertEquals("https://www.city-portal.example", shadow.lastLoadedUrl)
        // The page load carries the app's X-App header and the system theme, which is light under
        // the test configuration.
        assertEquals("MelsatixApp", shadow.lastAdditionalHttpHeaders["X-App"])
        assertEquals("light", shadow.lastAdditionalHttpHeaders["X-System-Theme"])
        assertTrue(FirebaseApp.getApps(appContext).isNotEmpty())

        show(controller.get(), "start-screen")
    }

    @Test
    fun startingOfflineShowsTheTabLayoutWithTheBottomBar() {
        PortalStub.start()
        val controller = compose.launchMain(online = false)
        // More than five texts on screen within 20 seconds is taken to mean the news list has
        // arrived.
        compose.waitUntil(20_000) { compose.screenTexts().size > 5 } // the news have arrived
        for (tab in listOf("Новости", "Товары", "Такси", "Доставка")) {
            compose.onNodeWithContentDescription(tab).assertExists()
        }
        show(controller.get(), "start-screen-offline")
    }

    /** Prints the screen's texts and saves a screenshot under target/. */
    private fun show(activity: MainActivity, name: String) {
        println("WebView: ${activity.webView?.let { shadowOf(it).lastLoadedUrl }}")
        println("Texts: ${compose.screenTexts()}")
        // The path is relative to the working directory; if target/ does not exist, outputStream
        // throws.
        val png = File("target/$name.png")
        val view = activity.window.decorView
        // The bitmap takes the decor view's size; a view that is not yet laid out, with a width or
        // height of 0, makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
