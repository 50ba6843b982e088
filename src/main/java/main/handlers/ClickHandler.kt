/*
 * Routes a view click by what: 0 and 2 reload the page, 1 opens network settings, and any other
 * value loads the login URL from UrlPolicy.
 */
package main.handlers

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.Settings
import android.view.View
import app.logging.Log2
import app.web.UrlPolicy
import com.peltanor.pro.ui.main.MainActivity

class ClickHandler(
    private val activity: MainActivity,
    private val what: Int,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (what) {
            0 -> activity.reload()
            1 -> {
                val intents = listOf(
                    Intent(Settings.ACTION_WIFI_SETTINGS),
                    Intent(Settings.ACTION_WIRELESS_SETTINGS),
                )
                // Tries Wi-Fi settings first, then wireless settings; the return stops after the
                // first one that starts, and if neither has a handler the click only logs.
                for (intent in intents) {
                    try {
                        activity.startActivity(intent)
                        return
                    } catch (exp: ActivityNotFoundException) {
                        Log2.wt(exp, "No handler for network settings intent=%s", intent.action)
                    }
                }
            }
            2 -> activity.reload()
            else -> activity.loadUrl(UrlPolicy.loginUrl, true)
        }
    }
}
