/*
 * Serves MainActivity as both an activity-result callback and a Firebase task listener. With what
 * 1 the result is a permission grant for the pending web permission request. Other values treat it
 * as the QR scanner's ActivityResult and send the scanned value or a cancellation to the JS
 * bridge. onComplete ignores what: on success it saves the FCM token to preferences, then asks the
 * registrar to register it.
 */
package main.handlers

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.logging.Log2
import app.ui.main.ConnectivityObserver
import app.web.WebAppChromeClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.peltanor.pro.ui.main.MainActivity

class ResultHandler<T>(
    private val activity: MainActivity,
    private val what: Int,
) : OnCompleteListener<String>, ActivityResultCallback<T> {

    override fun onActivityResult(result: T) {
        when (what) {
            1 -> {
                val granted = result as Boolean
                val request = activity.pendingPermissionRequest ?: return
                // Cleared before answering, so a later result cannot answer the same request
                // again.
                activity.pendingPermissionRequest = null
                // A grant goes back through the page permission check, which asks for the next
                // missing permission or grants every resource that was requested.
                if (granted) WebAppChromeClient(ConnectivityObserver(activity)).onPermissionRequest(request) else request.deny()
            }
            else -> activity.also {
                val activityResult = result as ActivityResult
                // pendingQrCallback takes priority over the intent extra. With neither, no callback
                // is sent.
                val callbackId = it.pendingQrCallback ?: activityResult.data?.getStringExtra("extra_callback") ?: return
                it.pendingQrCallback = null
                // A missing result becomes empty, so a non-OK code or a blank value reports
                // failure with the text cancelled.
                val value = activityResult.data?.getStringExtra("extra_result") ?: ""
                val success = activityResult.resultCode == Activity.RESULT_OK && value.isNotBlank()
                it.jsBridge.sendCallback(callbackId, if (success) value else "cancelled", success)
            }
        }
    }

    override fun onComplete(task: Task<String>) {
        when(task.isSuccessful) {
            true -> activity.also {
                val token = task.result
                it.settings.prefs.edit().run {
                    putString("fcm_token", token)
                    // apply writes to disk asynchronously, but the in-memory preferences hold the
                    // token at once.
                    apply()
                }
                Log2.d("FCM token ready")
                it.deviceTokenRegistrar.registerFcmToken(null, false)
            }
            else -> Log2.wt(task.exception, "FCM token fetch failed (expected with placeholder google-services.json)")
        }
    }
}
