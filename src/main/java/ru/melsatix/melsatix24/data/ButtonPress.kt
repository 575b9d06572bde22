package ru.melsatix.melsatix24.data

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Holds the pressed look while the finger is down, then fires the click unless the press was cancelled.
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
  val released = tryAwaitRelease()
  // не нажато
  isPressed.value = false
  // действие по клику, если жест не отменён
  if (released) onButtonClick(btn)
}
