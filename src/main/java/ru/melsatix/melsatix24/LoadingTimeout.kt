package ru.melsatix.melsatix24

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Forces both the loading flag and the timeout flag to false after eight seconds.
 */
suspend fun launchLoadingTimeoutEffect(
    loadingState: MutableState<Boolean>,
    timeoutState: MutableState<Boolean>
) {
    // Both flags are forced false even if loading finished earlier; cancelling the coroutine
    // during the delay leaves them unchanged.
    delay(8000L)
    setVisibleFlag(loadingState, false)
    setNotifyFlag(timeoutState, false)
}
