/*
 * Answers a WebView file-chooser request by storing its callback on MainActivity and then
 * launching the photo picker for images and video. The callback must be stored before launch,
 * because ActivityResultDispatcher delivers the pick through that field.
 */
package ru.melsatix.melsatix24

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

internal class FileChooserLauncher(private val activity: MainActivity) : Function2<ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams, Unit> {
    override fun invoke(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams) {
        activity.fileChooserCallback = callback
        activity.pickMediaLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
    }
}
