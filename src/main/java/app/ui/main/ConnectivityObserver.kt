/*
 * Collects online/offline booleans and switches the activity between its offline view and a
 * reload. The activity's offlineShown flag is the state shared between emit and retryLoad.
 * retryLoad clears the loading UI after a failed load, then shows either the offline view or the
 * error.
 */
package app.ui.main

import android.view.View
import app.logging.Log2
import kotlinx.coroutines.flow.FlowCollector
import com.peltanor.pro.ui.main.MainActivity
import errors.LoadError

class ConnectivityObserver(val activity: MainActivity) : FlowCollector<Any> {

    override suspend fun emit(value: Any) {
        // Every emitted value must be a Boolean, or the cast throws.
        val isOnline = value as Boolean
        Log2.logger.debug("Connectivity online=%s", isOnline)
        when {
            !isOnline -> {
                activity.showOfflineState()
                activity.offlineShown = true
            }

            // An online value reloads only when the offline view was shown or is still visible. A
            // repeated online value after that changes nothing.
            activity.offlineShown -> {
                activity.offlineShown = false
                activity.reload()
            }

            // Back online while the offline view is still showing: reload.
            activity.binding.offlineContent.root.visibility == View.VISIBLE -> {
                activity.offlineShown = false
                activity.reload()
            }
        }
    }

    fun retryLoad(error: LoadError) {
        activity.binding.swipeRefresh.isRefreshing = false
        activity.cancelTimeout()
        activity.cancelPendingHide()
        activity.hideLoadingIndicator()
        activity.maskActive = false
        activity.setButtonsEnabled(true)

        // Connectivity is checked again here, so a load that fails while offline shows the offline
        // view instead of the error.
        if (!activity.connectivityMonitor.isOnline()) {
            activity.showOfflineState()
            activity.offlineShown = true
        } else {
            activity.showError(error)
        }
    }
}
