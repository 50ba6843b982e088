package tasks

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.web.JsBridge
import com.peltanor.pro.ui.main.MainActivity

/**
 * Kind 1 ends a delayed home-page start by hiding the loading indicator; kind 4 opens this app's
 * settings page; other kinds do nothing.
 */
class UiTask(private val kind: Int, private val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            1 -> (target as MainActivity).run {
                hideRunnable = null
                hideLoadingIndicator()
            }
            4 -> (target as JsBridge).activity.run {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
            }
            else -> Unit
        }
    }
}
