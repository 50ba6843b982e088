/*
 * Turns ConnectivityManager network events into Boolean connectivity values sent into a channel.
 * When a network is lost, it asks the monitor for the overall state instead of sending false.
 */
package app.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.logging.Log2
import kotlinx.coroutines.channels.SendChannel

class NetworkStateCallback(
    private val sink: SendChannel<Boolean>,
    private val checker: ConnectivityMonitor
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        Log2.logger.debug("Network available")
        sink.trySend(true)
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Both capabilities are required. A network that claims internet access but has not passed
        // validation reports false.
        sink.trySend(hasInternet && isValidated)
    }

    override fun onLost(network: Network) {
        Log2.logger.debug("Network lost")
        sink.trySend(checker.isNetworkAvailable)
    }
}
