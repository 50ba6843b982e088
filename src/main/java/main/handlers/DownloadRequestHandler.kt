/*
 * Handles WebView download requests: a URL is allowed only if UrlPolicy classifies it into one of
 * the first two categories, otherwise a toast reports it as blocked. Allowed downloads are queued
 * with the system DownloadManager into the public Downloads folder, carrying the page's user agent
 * and cookies, and a toast confirms the enqueue.
 */
package main.handlers

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast
import app.logging.Log2
import app.web.UrlPolicy
import com.peltanor.pro.R
import com.peltanor.pro.ui.main.MainActivity

class DownloadRequestHandler(
    private val activity: MainActivity
) : DownloadListener {

    override fun onDownloadStart(
        url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long
    ) {
        Log2.d("Download requested: %s", url)
        // Only the first two URL classes of the policy may download.
        val allowed = url!!.let(UrlPolicy::classify).ordinal.let {
            it == 0 || it == 1
        }
        if (!allowed) {
            Log2.w("Blocked download from non-allowlisted host: %s", url)
            Toast.makeText(activity, R.string.download_host_blocked, Toast.LENGTH_SHORT).show()
            return
        }
        // The guessed name, drawn from the disposition header, MIME type and URL, serves as both
        // the notification title and the file name on disk.
        val filename = URLUtil.guessFileName(url, contentDisposition, mimetype)
        val direct = DownloadManager.Request(Uri.parse(url)).apply {
            setMimeType(mimetype)
            setTitle(filename)
            setDescription(activity.getString(R.string.message_downloading))
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
            // A missing user agent is sent as an empty header value.
            addRequestHeader("User-Agent", userAgent ?: "")
            // Forward the WebView cookies for this URL to the download request.
            val cookie = CookieManager.getInstance().getCookie(url)
            if (!cookie.isNullOrBlank()) {
                addRequestHeader("Cookie", cookie)
            }
        }
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val id = dm.enqueue(direct)
        Log2.i("Download enqueued id=%s file=%s url=%s", id, filename, url)
        Toast.makeText(activity, R.string.download_started, Toast.LENGTH_SHORT).show()
    }
}
