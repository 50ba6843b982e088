/*
 * Collects the activity's connectivity stream into a ConnectivityObserver, skipping consecutive
 * equal values; the call suspends for as long as collection runs.
 */
package main.handlers

import app.ui.main.ConnectivityObserver
import com.peltanor.pro.ui.main.MainActivity
import kotlinx.coroutines.flow.distinctUntilChanged

class ConnectivityCollector(
    private val activity: MainActivity
) { suspend operator fun invoke() {
    activity.connectivityMonitor.asFlow().distinctUntilChanged().collect(ConnectivityObserver(activity))
}}
