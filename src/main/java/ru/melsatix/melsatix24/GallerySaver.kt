/*
 * Downloads a file from a web page over HttpURLConnection and stores it as a new image or video
 * entry in the shared media collection through MediaStore. Each public entry point passes its work
 * to the private saveToGallery, which does the fetch and the insert on Dispatchers.IO. The two
 * FromWebView functions take the cookies from their caller, catch every failure, show a toast and
 * clear the given busy flag. saveImageToGallery and saveVideoToGallery read the cookies from
 * CookieManager themselves and let any exception reach their caller.
 */
package ru.melsatix.melsatix24

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

// Сохранение фото и видео из WebView в Галерею через MediaStore, с cookie страницы.

suspend fun saveImageFromWebView(
    context: Context,
    url: String,
    fileName: String,
    mimeType: String?,
    cookies: String?,
    downloadingState: MutableState<Boolean>
) = saveFromWebView(context, url, fileName, mimeType, cookies, downloadingState, isVideo = false, what = "Фото")

/**
 * Takes the same path as the image variant; only isVideo and the label used in the toasts differ.
 */
suspend fun saveVideoFromWebView(
    context: Context,
    url: String,
    fileName: String,
    mimeType: String?,
    cookies: String?,
    downloadingState: MutableState<Boolean>
) = saveFromWebView(context, url, fileName, mimeType, cookies, downloadingState, isVideo = true, what = "Видео")

// Saves with the page's cookies, tells the user how it went and clears the busy flag.
private suspend fun saveFromWebView(
    context: Context,
    url: String,
    fileName: String,
    mimeType: String?,
    cookies: String?,
    downloadingState: MutableState<Boolean>,
    isVideo: Boolean,
    what: String
) {
    try {
        // No user agent and no folder are passed, so the request carries no User-Agent header and
        // the file lands directly in Pictures/ or Movies/.
        saveToGallery(context, url, null, cookies, fileName, mimeType, isVideo, null)
        Toast.makeText(context, "$what сохранено в Галерею", Toast.LENGTH_SHORT).show()
    } catch (_: Exception) {
        // Any exception ends here, including a non-200 answer; lowercase turns the label Фото into
        // фото for the message.
        Toast.makeText(context, "Не удалось сохранить ${what.lowercase()}", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on success and on failure, so the flag handed to setRefreshFlag is set back to
        // false either way.
        setRefreshFlag(downloadingState, false)
    }
}

// SaveImageTask passes the page's user agent, content disposition and MIME type; saveImageAndNotify
// passes the file name and a folder under Pictures/. Failures are thrown to the caller.
suspend fun saveImageToGallery(
    context: Context,
    sourceUrl: String,
    userAgent: String? = null,
    contentDisposition: String? = null,
    mimeType: String?,
    fileName: String = URLUtil.guessFileName(sourceUrl, contentDisposition, mimeType),
    folderName: String? = null
) {
    // getCookie can return null when no cookie is stored for the URL; saveToGallery then sends no
    // Cookie header.
    val cookies = CookieManager.getInstance().getCookie(sourceUrl)
    saveToGallery(context, sourceUrl, userAgent, cookies, fileName, mimeType, false, folderName)
}

suspend fun saveVideoToGallery(
    context: Context,
    sourceUrl: String,
    fileName: String,
    mimeType: String,
    folderName: String
) {
    val cookies = CookieManager.getInstance().getCookie(sourceUrl)
    saveToGallery(context, sourceUrl, null, cookies, fileName, mimeType, true, folderName)
}

// Fetches the URL and writes its bytes into Pictures/ or Movies/ (plus folderName); the entry stays
// pending until written on API 29+, and is removed again if writing fails.
private suspend fun saveToGallery(
    context: Context,
    sourceUrl: String,
    userAgent: String?,
    cookies: String?,
    fileName: String,
    mimeType: String?,
    isVideo: Boolean,
    folderName: String?
) = withContext(Dispatchers.IO) {
    val connection = URL(sourceUrl).openConnection() as HttpURLConnection
    try {
        // Headers must be set here, before responseCode below opens the connection; an empty
        // cookie string is skipped just like null.
        if (!cookies.isNullOrEmpty()) connection.setRequestProperty("Cookie", cookies)
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent)
        // Reading responseCode sends the request; any answer but 200 throws before MediaStore is
        // touched, so no entry is created.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IOException("HTTP ${connection.responseCode}")
        }
        // MediaStore accepts only image/* or video/* here; a download may carry a generic type.
        val kind = if (isVideo) "video/" else "image/"
        // Example: mimeType application/octet-stream with a response header of image/png;
        // charset=x gives image/png. When neither candidate starts with image/, image/jpeg is
        // used.
        val type = listOf(mimeType, connection.contentType?.substringBefore(';')?.trim())
            .firstOrNull { it?.startsWith(kind) == true } ?: if (isVideo) "video/mp4" else "image/jpeg"
        val directory = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
        val collection = if (isVideo) {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, type)
            // RELATIVE_PATH and IS_PENDING exist only from API 29. With folderName Shop the path
            // is Pictures/Shop/, and with a null or empty folderName it is Pictures/.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    if (folderName.isNullOrEmpty()) "$directory/" else "$directory/$folderName/"
                )
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(collection, values) ?: throw IOException("MediaStore insert failed")
        try {
            val output = resolver.openOutputStream(uri) ?: throw IOException("No output for $uri")
            // The body is read only now and is streamed in chunks; use closes both streams even
            // when copying throws.
            output.use { out -> connection.inputStream.use { it.copyTo(out) } }
        } catch (e: Exception) {
            // Removes the half-written row so no broken or still-pending entry is left behind,
            // then rethrows for the caller.
            resolver.delete(uri, null, null)
            throw e
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            // Clearing the pending flag makes the finished entry visible to other apps.
            resolver.update(uri, done, null, null)
        }
    } finally {
        // Runs on every path, including the HTTP error thrown above.
        connection.disconnect()
    }
}
