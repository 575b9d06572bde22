/*
 * Performs one image save as a suspend call, reports the outcome with a toast and clears the
 * shared saving flag whether the save worked or not.
 */
package ru.melsatix.melsatix24

import android.content.Context
import android.widget.Toast

class SaveImageTask(
    private val context: Context,
    private val imageUrl: String?,
    private val userAgent: String,
    private val contentDisposition: String?,
    private val mimeType: String?,
    private val savingState: androidx.compose.runtime.MutableState<Boolean>
) {
    suspend fun run() {
        try {
            // A null imageUrl throws here and takes the failure branch, the same as any exception
            // from the save itself.
            saveImageToGallery(context, imageUrl!!, userAgent, contentDisposition, mimeType)
            Toast.makeText(context, "Фото сохранено в Галерею", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            Toast.makeText(context, "Не удалось сохранить фото", Toast.LENGTH_SHORT).show()
        } finally {
            savingState.value = false
        }
    }
}
