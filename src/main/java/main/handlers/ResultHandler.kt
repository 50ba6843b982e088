package main.handlers

import H1.f_2
import H1.k_2
import android.app.Activity
import app.logging.Log2
import callbacks.ResultListener
import callbacks.ValueListener
import com.peltanor.pro.ui.main.MainActivity
import activityresult.a_2
import activityresult.b_2
import prefs.PreferenceEditor
import prefs.PreferenceStore

class ResultHandler(
    private val activity: MainActivity,
    private val what: Int,
) : f_2<String>, b_2<Any?>, ResultListener, ValueListener {

    /**
     * what 1 is a permission result. Anything else is a scanner or chooser activity result.
     */
    override fun a(result: Any?) {
        when (what) {
            1 -> {
                val granted = result as Boolean
                // Without a pending request the result is dropped.
                val request = activity.pendingPermissionRequest ?: return
                // A grant covers every resource that was requested.
                if (granted) request.grant(request.resources) else request.deny()
                // Cleared so the same request is never answered twice.
                activity.pendingPermissionRequest = null
            }
            else -> activity.also {
                val activityResult = result as a_2
                // pendingUrl takes priority over the intent extra. With neither, no callback is
                // sent.
                val callbackId = it.pendingUrl ?: activityResult.c?.getStringExtra("extra_callback") ?: return
                it.pendingUrl = null
                val value = activityResult.c?.getStringExtra("extra_result") ?: ""
                // A cancel, a non-OK result or a blank value all report "cancelled" with success
                // false.
                val success = activityResult.b == Activity.RESULT_OK && value.isNotBlank()
                it.jsBridge.sendCallback(callbackId, if (success) value else "cancelled", success)
            }
        }
    }

    override fun onComplete(task: k_2<String>) {
        when(task.j()) {
            true -> activity.also {
                val token = task.h()
                val p = it.settings
                ((p.store as PreferenceStore).edit() as PreferenceEditor).run {
                    // The token is stored before registerFcmToken is called.
                    putString("fcm_token", token)
                    apply()
                }
                Log2.d("FCM token ready")
                it.deviceTokenRegistrar.registerFcmToken(null, false)
            }
            else -> Log2.wt(task.g(), "FCM token fetch failed (expected with placeholder google-services.json)")
        }
    }
}
