/*
 * Saves an image to the gallery and shows a toast for success or failure. On every path it then
 * passes false for the saving flag through setRefreshFlag.
 */
package ru.melsatix.melsatix24

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun saveImageAndNotify(
    context: Context,
    sourceUrl: String?,
    fileName: String,
    mimeType: String,
    folderName: String,
    isSavingState: MutableState<Boolean>
) {
    try {
        saveImageToGallery(
            context = context,
            sourceUrl = sourceUrl!!,
            fileName = fileName,
            mimeType = mimeType,
            folderName = folderName
        )
        Toast.makeText(context, "Фото сохранено в Галерею", Toast.LENGTH_SHORT).show()
    } catch (_: Exception) {
        Toast.makeText(context, "Не удалось сохранить фото", Toast.LENGTH_SHORT).show()
    } finally {
        setRefreshFlag(isSavingState, false)
    }
}
