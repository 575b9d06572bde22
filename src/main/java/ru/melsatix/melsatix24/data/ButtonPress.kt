package ru.melsatix.melsatix24.data

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Holds the pressed look while the finger is down, then fires the click.
 */
internal suspend fun PressGestureScope.handleButtonPress(
  offset: Offset,
  onButtonClick: (ButtonData) -> Unit,
  btn: ButtonData,
  isPressed: MutableState<Boolean>,
) {
  // нажатие
  isPressed.value = true
  // отпускание
  tryAwaitRelease()
  // не нажато
  isPressed.value = false
  // действие по клику
  onButtonClick(btn)
}
