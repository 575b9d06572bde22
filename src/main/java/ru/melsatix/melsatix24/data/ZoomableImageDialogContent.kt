/*
 * Shows a full-screen black dialog body with an image, loaded by Coil, that the user can
 * pinch-zoom, pan and rotate, plus a close button in the top-right corner. Gesture handlers write
 * four remembered states. The scale is eased through an animation, and the layer block passes the
 * eased scale, the raw offsets and the rotation to applyZoomTransform, which copies them onto the
 * image's graphics layer. A double tap toggles between the fitted view and maximum zoom, and the
 * close button calls onDismiss.
 */
package ru.melsatix.melsatix24.data

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter

@Composable
fun ZoomableImageDialogContent(
    imageUrl: String, // URL или путь к изображению
    onDismiss: () -> Unit // Лямбда для закрытия диалога
) {
    // Bounds for the accumulated zoom: pinch results are clamped into this range, and a double tap
    // jumps straight to maxScale.
    val minScale = 1f
    val maxScale = 5f

    // This is the target scale; the image draws animatedScale, so every change is eased over 200
    // ms instead of applied at once.
    val scale = remember { mutableStateOf(1f) }
    val rotation = remember { mutableStateOf(0f) }
    val offsetX = remember { mutableStateOf(0f) }
    val offsetY = remember { mutableStateOf(0f) }

    // Плавное изменение масштаба
    val animatedScale = animateFloatAsState(
        targetValue = scale.value,
        animationSpec = tween(durationMillis = 200)
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // Используем Coil для загрузки изображения
        val painter = rememberAsyncImagePainter(model = imageUrl)

        // Изображение
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // Each callback delivers deltas since the last event: zoom is a multiplier,
                    // pan a pixel offset and rotationChange degrees, so they are multiplied or
                    // added onto the stored totals. For example, scale 4 with zoom 1.5 gives 6,
                    // which is clamped to 5. Offsets and rotation have no bounds.
                    detectTransformGestures { _, pan, zoom, rotationChange ->
                        scale.value = (scale.value * zoom).coerceIn(minScale, maxScale)
                        // Rotation keeps accumulating and is not reset by the double tap below.
                        rotation.value += rotationChange
                        offsetX.value += pan.x
                        offsetY.value += pan.y
                    }
                }
                .pointerInput(Unit) {
                    // This runs in a separate pointerInput block, so tap detection works alongside
                    // the transform detector.
                    detectTapGestures(
                        onDoubleTap = {
                            if (scale.value > 1f) {
                                // Any zoom above 1 counts as zoomed in, so a double tap resets the
                                // scale and recentres the pan.
                                scale.value = 1f
                                offsetX.value = 0f
                                offsetY.value = 0f
                            } else {
                                // From the fitted view, a double tap zooms to 5x around the
                                // current offsets, which are left unchanged.
                                scale.value = maxScale
                            }
                        }
                    )
                }
        ) {
            Image(
                painter = painter, // Используем rememberAsyncImagePainter
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.Center)
                    .graphicsLayer(
                        remember<GraphicsLayerScope.() -> Unit>(animatedScale) {
                            {
                                // The layer lambda reads the states each time the layer is
                                // updated, so gestures and animation frames refresh the transform.
                                applyZoomTransform(
                                    offsetX, offsetY, animatedScale, rotation, this
                                )
                            }
                        }
                    )
                    .fillMaxWidth()
                    .wrapContentHeight(),
                contentScale = ContentScale.Fit // Используем ContentScale.Fit
            )
        }

        // Кнопка закрытия
        IconButton(
            onClick = onDismiss,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp)
                .size(40.dp)
                .background(Color(0x33000000), shape = RoundedCornerShape(8.dp))
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                tint = Color.White
            )
        }
    }
}

// Применение преобразований
fun applyZoomTransform(
    offsetX: MutableState<Float>,
    offsetY: MutableState<Float>,
    scale: State<Float>,
    rotation: MutableState<Float>,
    graphicsLayer: GraphicsLayerScope
) {
    with(graphicsLayer) {
        // Translation is in pixels and is applied as given, without being divided by the scale.
        translationX = offsetX.value
        translationY = offsetY.value
        scaleX = scale.value
        scaleY = scale.value
        rotationZ = rotation.value
        // Centring the origin makes scaling and rotation pivot on the middle of the image rather
        // than its top-left corner.
        transformOrigin = TransformOrigin(0.5f, 0.5f)
    }
}
