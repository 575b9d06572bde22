/*
 * Applies pinch, pan and rotate gestures to shared scale, offset and rotation state. Each event
 * multiplies the scale by the zoom factor and clamps the result to minScale..maxScale.
 */
package ru.melsatix.melsatix24.data

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

internal fun Modifier.zoomableImageDialogTransformGestures(
    minScale: Float,
    maxScale: Float,
    scale: MutableState<Float>,
    offsetX: MutableState<Float>,
    offsetY: MutableState<Float>,
    rotation: MutableState<Float>,
): Modifier =
    this.pointerInput(Unit) {
        detectTransformGestures { _, pan, zoom, rot ->
            val newScale = (scale.value * zoom).coerceIn(minScale, maxScale)
            // Panning only counts while zoomed. For example, scale 1.2 with zoom 0.5 and minScale
            // 1 clamps to exactly 1, which resets the offsets. Rotation accumulates with no limit.
            if (newScale == 1f) {
                offsetX.value = 0f
                offsetY.value = 0f
            } else {
                offsetX.value += pan.x
                offsetY.value += pan.y
            }
            scale.value = newScale
            rotation.value += rot
        }
    }
