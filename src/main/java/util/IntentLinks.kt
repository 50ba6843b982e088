package util

import android.content.Intent
import app.web.UrlPolicy

object IntentLinks {
    /** The link of a VIEW intent when it points at an app host, else null. */
    fun urlFromIntent(intent: Intent?): String? =
        intent?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString?.takeIf(UrlPolicy::isApp)
}
