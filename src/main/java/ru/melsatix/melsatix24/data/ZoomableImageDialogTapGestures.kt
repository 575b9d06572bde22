/*
 * Adds double-tap zoom toggling to an image through shared scale and offset state. Single taps are
 * caught and do nothing.
 */
package ru.melsatix.melsatix24.data

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

internal fun Modifier.zoomableImageDialogTapGestures(
    maxScale: Float,
    scale: MutableState<Float>,
    offsetX: MutableState<Float>,
    offsetY: MutableState<Float>,
): Modifier =
    this.pointerInput(Unit) {
        detectTapGestures(
            onDoubleTap = {
                if (scale.value > 1.5f) {
                    scale.value = 1f
                    offsetX.value = 0f
                    offsetY.value = 0f
                } else {
                    scale.value = 3f.coerceAtMost(maxScale)
                }
            },
            onTap = { },
        )
    }
