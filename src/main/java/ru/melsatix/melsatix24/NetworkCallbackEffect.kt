/*
 * Does one of two jobs, picked by kind. As a DisposableEffect body, it registers a default-network
 * callback that writes into a Boolean state and unregisters it on dispose. Otherwise, it removes a
 * pending Runnable from a HandlerContext's handler. The file-level suppression lets this file
 * reach HandlerContext.handler.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ru.melsatix.melsatix24

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.android.HandlerContext

internal class NetworkCallbackEffect(
    private val kind: Int,
    private val source: Any,
    private val extra: Any,
) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? = when (kind) {
        KIND_NETWORK -> {
            val cm = (source as Context).getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val cb = NetworkStatusCallback(extra as MutableState<Boolean>)
            cm.registerDefaultNetworkCallback(cb)
            (value as DisposableEffectScope).onDispose { cm.unregisterNetworkCallback(cb) }
        }
        else -> {
            (source as HandlerContext).handler.removeCallbacks(extra as Runnable)
        }
    }

    companion object {
        internal const val KIND_NETWORK: Int = 0
    }
}
