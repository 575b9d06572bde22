/*
 * Shows an image full screen on a black background, with a close button pinned to the top-right
 * corner. ZoomableContentImage draws the image. The button only sets the caller-owned
 * showFullScreen flag to false, so the caller must remove the overlay.
 */
package ru.melsatix.melsatix24.data

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun ZoomableImageOverlay(
    url: String,
    showFullScreen: MutableState<Boolean>,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        ZoomableContentImage(url = url)
        // This button is declared after the image, so the Box draws it above the image, and its
        // padding keeps it clear of the screen corner.
        IconButton(
            onClick = { showFullScreen.value = false },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp),
        ) {
            Icon(imageVector = Icons.Default.Close, contentDescription = "Закрыть")
        }
    }
}
