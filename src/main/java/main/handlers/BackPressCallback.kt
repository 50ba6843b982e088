/*
 * Holds a back-press handler bound either to MainActivity (state 0, starting enabled) or to a K_2
 * instance (state 1, starting disabled). onBackStarted does nothing, and a cancelled back gesture
 * only has an effect in state 1. There, debug lines are logged when K_2.J(3) is true, and if h is
 * set a UiTask is queued on it. The calls that follow then run with i set to true, and h is
 * cleared at the end.
 */
package main.handlers

import android.util.Log
import com.peltanor.pro.ui.main.MainActivity
import f0.K_2
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList
import tasks.UiTask

class BackPressCallback(
    private var enabled: Boolean
) {
    private var state = 0
    private var fragmentManager: Any? = null
    private var cancellable: Any? = null
    private val callbacks = CopyOnWriteArrayList<Any>()

    constructor(activity: MainActivity) : this(true) {
        state = 0
        // The activity sits in the same Any? field as the K_2; state decides which cast
        // onBackCancelled applies.
        fragmentManager = activity
    }

    constructor(fragmentManager: K_2) : this(false) {
        state = 1
        this.fragmentManager = fragmentManager
    }

    fun onBackStarted() {}

    fun onBackCancelled() {
        when(state) {
            1 -> with(fragmentManager as K_2) {
                if (K_2.J(3)) {
                    Log.d("FragmentManager", "handleOnBackCancelled. PREDICTIVE_BACK = true fragment manager $this")
                }
                if (K_2.J(3)) {
                    Log.d("FragmentManager", "cancelBackStackTransition for transition $h")
                }
                val backStackRecord = h
                if (backStackRecord != null) {
                    backStackRecord.r = false
                    backStackRecord.d()
                    val current = h
                    val executable = UiTask(23, this)
                    var list = current.p
                    // p is created on first use, so the task always has a list to join.
                    if (list == null) {
                        list = ArrayList()
                        current.p = list
                    }
                    list.add(executable)
                    h.e(false, true)
                    // i is true only around z(true) and D(); h is cleared last, so a second cancel
                    // finds null and does nothing.
                    i = true
                    z(true)
                    D()
                    i = false
                    h = null
                }
            }
            else -> Unit
        }
    }
}
