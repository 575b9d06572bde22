/*
 * Robolectric tests for DownloadStarter. Images and videos are saved into MediaStore through the
 * gallery saver, other types are handed to DownloadManager, and a failed fetch is reported. The
 * shadow content resolver records inserts and updates and captures the written bytes, and
 * PortalStub records the cookie each fetch carried. The busy and downloadId states show what the
 * starter and the download receiver did.
 */
package ru.melsatix.melsatix24

import android.app.DownloadManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.webkit.CookieManager
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.portal.PortalStub
import java.io.ByteArrayOutputStream

// Job 18: links the WebView hands to DownloadStarter.onDownloadStart.
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val portal = PortalStub.start().apply { reset() }
    /**
     * busy and downloadId are the states that DownloadStarter and the receiver update, and the
     * assertions read them.
     */
    private val busy = mutableStateOf(false)
    private val downloadId = mutableStateOf<Long?>(null)

    // runBlocking returns once the saver launched on its scope has finished.
    private fun download(url: String, mimeType: String) = runBlocking {
        // The user agent PortalTest/1.0 passed here is the one the DownloadManager request must
        // carry.
        DownloadStarter(this, context, busy, mutableStateOf(null), downloadId)
            .onDownloadStart(url, "PortalTest/1.0", null, mimeType, 0)
    }

    @Test
    fun imagesAndVideosAreSavedToTheGalleryWithThePageCookie() {
        CookieManager.getInstance().setCookie("https://www.portal.example/", "sessionid=abc")
        val resolver = shadowOf(context.contentResolver)
        val saved = ByteArrayOutputStream()
        // the shadow resolver numbers inserted rows from 1
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved)

        download("https://www.portal.example/files/x.jpg", "image/jpeg")

        assertEquals("sessionid=abc", portal.downloads().single().cookie())
        assertArrayEquals(PortalStub.fileBytes("/files/x.jpg"), saved.toByteArray())
        val values = resolver.insertStatements.single().contentValues
        assertEquals("x.jpg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("image/jpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        // The path is Pictures/ with no folder, because the WebView path passes none; that
        // RELATIVE_PATH is set at all shows the test runs at API 29 or above.
        assertEquals("Pictures/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // One update, which clears IS_PENDING once the bytes are written.
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals("Фото сохранено в Галерею", ShadowToast.getTextOfLatestToast())
        assertFalse(busy.value)

        val savedVideo = ByteArrayOutputStream()
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2), savedVideo)
        download("https://www.portal.example/files/clip.mp4", "video/mp4")
        assertArrayEquals(PortalStub.fileBytes("/files/clip.mp4"), savedVideo.toByteArray())
        val video = resolver.insertStatements.last()
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video.uri)
        assertEquals("Movies/", video.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("Видео сохранено в Галерею", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun otherFileGoesToDownloadManagerAndItsCompletionClearsBusy() {
        CookieManager.getInstance().setCookie("https://www.portal.example/", "sessionid=abc")
        // The effect is invoked by hand to register the completion receiver, and it is disposed at
        // the end of the test.
        val receiver = DownloadReceiverEffect(context, downloadId, busy).invoke(DisposableEffectScope())

        download("https://www.portal.example/files/doc.pdf", "application/pdf")

        val id = downloadId.value!!
        val request = shadowOf(context.getSystemService(DownloadManager::class.java)).getRequest(id)
        assertEquals(
            mapOf("User-Agent" to "PortalTest/1.0", "X-App" to "TownPortalApp", "Cookie" to "sessionid=abc"),
            shadowOf(request).requestHeaders.associate { it.first to it.second }
        )
        // busy stays true while DownloadManager works; only the completion broadcast clears it.
        assertTrue(busy.value)
        // only the tracked download's completion counts
        for (done in listOf(id + 1, id)) {
            context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, done))
            // Idling the main looper delivers the broadcast to the receiver before the check.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(done != id, busy.value)
        }
        assertNull(downloadId.value)
        receiver.dispose()
    }

    @Test
    fun failedFetchShowsFailureToastAndClearsBusy() {
        download("https://www.portal.example/fail/x.jpg", "image/jpeg")

        assertEquals("Не удалось сохранить фото", ShadowToast.getTextOfLatestToast())
        assertFalse(busy.value)
        // No MediaStore row was inserted, so the failure came before the insert and nothing is
        // left to clean up.
        assertTrue(shadowOf(context.contentResolver).insertStatements.isEmpty())
    }
}
