/*
 * Producer body for a connectivity stream. It emits the current state, then registers a callback
 * that feeds the same channel. It stays suspended until the collector closes the channel, and then
 * unregisters the callback.
 */
package app.network

import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

suspend fun ProducerScope<Boolean>.networkStateFlow(checker: ConnectivityMonitor) {
    // Emit initial state
    trySend(checker.isNetworkAvailable)

    val callback = NetworkStateCallback(channel, checker)
    val networkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()

    val cm = checker.services
    cm.registerNetworkCallback(networkRequest, callback)

    // Without awaitClose the producer would finish straight away and the callback would stay
    // registered.
    awaitClose {
        cm.unregisterNetworkCallback(callback)
    }
}
