package ru.melsatix.melsatix24

import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.MutableState

/**
 * Keeps the online state in step with the default network.
 */
internal class NetworkStatusCallback(
    private val isOnline: MutableState<Boolean>,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        isOnline.value = true
    }

    override fun onLost(network: Network) {
        isOnline.value = false
    }
}
