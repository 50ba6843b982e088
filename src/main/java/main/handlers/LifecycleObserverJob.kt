/*
 * Runs connectivity collection while the activity is at least STARTED, cancelling it on stop and
 * restarting it on the next start.
 */
package main.handlers

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.peltanor.pro.ui.main.MainActivity

class LifecycleObserverJob(
    private val activity: MainActivity
) { suspend operator fun invoke() {
    activity.repeatOnLifecycle(Lifecycle.State.STARTED) { ConnectivityCollector(activity)() }
}}
