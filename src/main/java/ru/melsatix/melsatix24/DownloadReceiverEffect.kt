/*
 * Body of a Compose DisposableEffect that listens for DownloadManager completion broadcasts while
 * the effect is active. Each run registers a fresh DownloadCompleteReceiver with the download-id
 * and downloading states, not exported to other apps. The returned dispose result unregisters that
 * same receiver, so leaving composition or restarting the effect removes the registration.
 */
package ru.melsatix.melsatix24

import android.app.DownloadManager
import android.content.Context
import android.content.IntentFilter
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

internal class DownloadReceiverEffect(
    private val context: Context,
    private val downloadIdState: MutableState<Long?>,
    private val downloadingState: MutableState<Boolean>,
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val receiver = DownloadCompleteReceiver(downloadIdState, downloadingState)
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        return scope.onDispose { context.unregisterReceiver(receiver) }
    }
}
