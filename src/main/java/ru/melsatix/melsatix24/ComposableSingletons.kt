/*
 * Holds reusable Compose UI fragments as stored lambdas, each built once and handed to other
 * composables as a content slot. It provides two icons, a full-screen offline notice with a retry
 * button, and white text labels for buttons. The RowScope labels match Button's content slot,
 * which is how the offline notice embeds the retry label.
 */
package ru.melsatix.melsatix24

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletons {
    object MainActivityKt {
        /**
         * Size and tint are fixed here, so every use gets a 19 dp white icon.
         */
        val rotateScreenIconLambda: @Composable () -> Unit = {
            Icon(
                Icons.Filled.ScreenRotation, "Rotate screen", modifier = Modifier.size(19.dp),
                tint = Color.White
            )
        }

        val closeIconLambda: @Composable () -> Unit = {
            Icon(painterResource(R.drawable.ic_close), contentDescription = "Закрыть")
        }

        /**
         * The AnimatedVisibilityScope receiver makes this fit as the content of an
         * AnimatedVisibility block. fillMaxSize with a white background covers whatever lies
         * beneath while it is shown.
         */
        val connectionCheckLambda: @Composable AnimatedVisibilityScope.() -> Unit = {
            Column(
                modifier = Modifier.fillMaxSize()
                    .background(Color.White),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(text = "Проверьте подключение к сети", fontSize = 22.sp)

                // retryLambda is declared further down but read safely here, because the property
                // is read only when this composable runs, after the object has finished
                // initializing.
                Button(
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF9800)),
                    onClick = {},
                    content = retryLambda
                )
            }
        }

        /**
         * Each label below draws white text, so it depends on the button's container colour for
         * contrast.
         */
        val enableNotificationsLambda: @Composable RowScope.() -> Unit = {
            Text("Включить уведомления", color = Color.White)
        }

        val backLambda: @Composable RowScope.() -> Unit = {
            Text("Назад", color = Color.White)
        }

        val retryLambda: @Composable RowScope.() -> Unit = {
            Text("Попробовать снова", color = Color.White)
        }


    }
}
