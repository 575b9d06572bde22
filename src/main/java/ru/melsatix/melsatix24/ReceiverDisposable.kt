/*
 * Unregisters the given receiver from the given context when Compose disposes this effect result.
 */
package ru.melsatix.melsatix24

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/**
 * Unregisters the push receiver once the effect is disposed.
 */
class ReceiverDisposable(
    private val context: Context,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        // Errors are ignored, for example an unregistered receiver.
        try {
            context.unregisterReceiver(receiver)
        } catch (_: Exception) {
        }
    }
}
