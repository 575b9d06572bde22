package ru.melsatix.melsatix24

import androidx.compose.runtime.MutableState

/**
 * Runs the action once the value has been set.
 */
fun ActionValueEffect(valueState: MutableState<Boolean?>, action: () -> Unit) {
    // Only null skips the action; false runs it just as true does.
    if (valueState.value != null) action()
}
