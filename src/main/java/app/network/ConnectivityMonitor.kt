package app.network

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** Network state of the device, and the app's stored settings. */
class ConnectivityMonitor(context: Context) {

    val services: ConnectivityManager = context.getSystemService(ConnectivityManager::class.java)

    val prefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** True when the active network has internet access and has been validated. */
    val isNetworkAvailable: Boolean
        get() {
            val capabilities = services.getNetworkCapabilities(services.activeNetwork) ?: return false
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }

    fun isOnline(): Boolean = isNetworkAvailable

    fun asFlow(): Flow<Boolean> = callbackFlow { networkStateFlow(this@ConnectivityMonitor) }
}
