package app.urls

import app.web.UrlPolicy
import java.net.URI

object AppUrls {
    /** True for an app URL on the signed-in home, `/dashboard` or a page below it. */
    fun isAppHome(url: String?): Boolean {
        if (!UrlPolicy.isApp(url)) return false
        val path = runCatching { URI(url).path }.getOrNull().orEmpty()
        return path == "/dashboard" || path.startsWith("/dashboard/")
    }
}
