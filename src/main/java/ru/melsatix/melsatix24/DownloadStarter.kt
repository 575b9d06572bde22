/*
 * Handles WebView download requests by sorting each file into image, video or other, using its
 * MIME type or the extension of its guessed name. It then raises the shared downloading flag and
 * sets a status message. Images and videos are saved in coroutines on the given scope, with the
 * URL's cookies and the downloading flag passed along. Other files go to the system
 * DownloadManager, and the queue id it returns is stored in downloadIdState. In this class, only
 * the DownloadManager failure path lowers the downloading flag again.
 */
package ru.melsatix.melsatix24

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// DownloadStarter — обработчик скачивания файлов из WebView.
class DownloadStarter(
    private val scope: CoroutineScope,
    private val context: Context,
    private val downloadingState: MutableState<Boolean>,
    private val statusMessageState: MutableState<String?>,
    private val downloadIdState: MutableState<Long?>
) : DownloadListener {
    override fun onDownloadStart(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long
    ) {
        // The name is guessed from the URL, Content-Disposition and MIME type, and its lower-cased
        // form drives the extension checks.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        // Cookies come from the WebView's cookie store, so every kind of save can send the page's
        // session; the value may be null when none are stored.
        val cookies = CookieManager.getInstance().getCookie(url)
        val lower = fileName.lowercase()
        // Image wins over video: a file named clip.png served as video/mp4 makes both flags true,
        // and both when blocks test isImage first, so it is saved as a photo.
        val isImage = mimeType?.startsWith("image/") == true ||
                lower.endsWith(".jpg") ||
                lower.endsWith(".jpeg") ||
                lower.endsWith(".png") ||
                lower.endsWith(".webp")
        val isVideo = mimeType?.startsWith("video/") == true ||
                lower.endsWith(".mp4") ||
                lower.endsWith(".mov") ||
                lower.endsWith(".m4v") ||
                lower.endsWith(".webm")
        // The flag and message are set before any work starts, for every kind of file, so the UI
        // shows progress at once.
        downloadingState.value = true
        statusMessageState.value = when {
            isImage -> "Сохраняем фото…"
            isVideo -> "Сохраняем видео…"
            else -> "Скачиваем файл…"
        }

        when {
            isImage -> scope.launch {
                saveImageFromWebView(
                    context,
                    url,
                    fileName,
                    mimeType,
                    cookies,
                    downloadingState
                )
            }
            isVideo -> scope.launch {
                saveVideoFromWebView(
                    context,
                    url,
                    fileName,
                    mimeType,
                    cookies,
                    downloadingState
                )
            }
            else -> startSystemDownload(url, userAgent, fileName, cookies)
        }
    }

    private fun startSystemDownload(
        url: String,
        userAgent: String?,
        fileName: String,
        cookies: String?
    ) {
        try {
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                addRequestHeader("User-Agent", userAgent)
                addRequestHeader("X-App", "TownPortalApp")
                // The Cookie header is added only when there are cookies; for example, a null or
                // empty result from getCookie sends none.
                if (!cookies.isNullOrEmpty()) addRequestHeader("Cookie", cookies)
                setTitle(fileName)
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                // The file lands in the public Downloads directory under the guessed name.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // On success, the queue id is kept in downloadIdState and downloadingState stays true.
            downloadIdState.value = dm.enqueue(request)
        } catch (_: Exception) {
            // Any exception while building or enqueuing the request ends here: it lowers the flag
            // and shows a short error toast. An example is a URI that DownloadManager.Request
            // rejects because its scheme is not HTTP or HTTPS.
            downloadingState.value = false
            Toast.makeText(context, "Не удалось скачать файл", Toast.LENGTH_SHORT).show()
        }
    }
}
