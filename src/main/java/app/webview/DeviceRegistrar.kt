/*
 * Registers and unregisters this device's push token with the backend, using the WebView's login
 * session. Session cookies come from CookieManager. The CSRF token comes either from the page's
 * meta tags, read by injected JavaScript, or from the XSRF-TOKEN cookie. Requests go through a
 * pinned OkHttp client. registerFcmToken is the entry point: it throttles, claims inProgress, and
 * hands off to TokenUploadTask after a WebView read, or to DeviceRequestTask on a new thread.
 * registerDevice and unregisterDevice block on network I/O, so they cannot run on the main thread.
 */
package app.webview

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import app.logging.Log2
import app.network.ConnectivityMonitor
import app.web.UrlPolicy
import okhttp3.CertificatePinner
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Reads same-origin session cookies (JSESSIONID) and CSRF from WebView meta,
 * then POSTs the FCM token to the devices endpoint.
 */
class DeviceRegistrar(val settings: ConnectivityMonitor) {

    /**
     * Every host in UrlPolicy.appHosts is pinned to the same three SHA-256 key hashes. A server
     * whose chain matches none of them makes execute throw. Both connect and read timeouts are
     * Timeouts.default() seconds.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(Timeouts.default(), TimeUnit.SECONDS)
        .readTimeout(Timeouts.default(), TimeUnit.SECONDS)
        .certificatePinner(
            CertificatePinner.Builder()
                .also { builder ->
                    UrlPolicy.appHosts.forEach { host ->
                        listOf(
                            "sha256/zPpfhKZ7F6Ooqg2ONguNrQhyz2Xcavxz+p26+Qvk530=",
                            "sha256/PXJaGKuFClnI0Is7wzVIZPPQ//a2ufj1QuqD8FeUqck=",
                            "sha256/VXU2b3S8HHbdmI5ICuvl0iO0e+iINYt5xYpBEvN4gGA="
                        ).forEach { pin ->
                            builder.add(host, pin)
                        }
                    }
                }
                .build()
        )
        .build()

    private val handler = Handler(Looper.getMainLooper())
    /**
     * registerFcmToken sets this with compareAndSet, so only one attempt starts at a time. Nothing
     * in this class clears it, so later calls return early until it is reset elsewhere.
     */
    val inProgress = AtomicBoolean(false)
    /**
     * This class reads the value but never writes it. With its initial 0, the first non-forced
     * call is not throttled.
     */
    val lastAttemptMillis = AtomicLong(0L)

    @Throws(IOException::class, JSONException::class)
    fun registerDevice(fcmToken: String, csrfToken: String?, csrfHeader: String?): Boolean {
        // Without a JSESSIONID cookie there is no logged-in session, so nothing is sent and the
        // method returns false.
        val (sessionCookies, cookieCsrf) = readSessionCookies() ?: run {
            Log2.logger.info("Device register skipped: no session cookie (log in first)")
            return false
        }
        // A non-blank meta token wins. Otherwise the decoded XSRF-TOKEN cookie is used.
        val finalCsrfToken = csrfToken?.takeIf { it.isNotBlank() } ?: cookieCsrf
        if (finalCsrfToken.isNullOrBlank()) {
            Log2.logger.info("Device register skipped: no CSRF token (meta or cookie)")
            return false
        }

        // A header name from the meta tag is used as given. A cookie token with no meta token gets
        // X-XSRF-TOKEN, and anything else gets X-CSRF-TOKEN. For example, csrfToken=null,
        // csrfHeader=null and cookie XSRF-TOKEN=abc send "X-XSRF-TOKEN: abc".
        val header = when {
            !csrfHeader.isNullOrBlank() -> csrfHeader
            !cookieCsrf.isNullOrBlank() && csrfToken.isNullOrBlank() -> "X-XSRF-TOKEN"
            else -> "X-CSRF-TOKEN"
        }
        val origin = UrlPolicy.origin('/')
        val body = JSONObject().put("token", fcmToken).put("platform", "ANDROID").toString()
        Log2.logger.info("Device register POST %s/api/v1/devices csrfHeader=%s", origin, header)

        // The whole CookieManager string for the origin is forwarded, not just JSESSIONID.
        val request = Request.Builder()
            .url("$origin/api/v1/devices")
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .header("Cookie", sessionCookies)
            .header(header, finalCsrfToken)
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("User-Agent", "SampleAppAndroid/1.0.19")
            .build()

        // use closes the response on every path. Non-2xx codes return false and log at most 200
        // characters of the body. I/O and pinning failures propagate as IOException.
        httpClient.newCall(request).execute().use { response ->
            if (response.code in 200..299) {
                Log2.logger.info("Device token registered with backend")
                return true
            }
            val errorBody = response.body?.string()?.take(200)
            Log2.logger.warn("Device register HTTP %s: %s", response.code, errorBody)
            return false
        }
    }

    /**
     * Needs a stored non-blank fcm_token. With a WebView, the CSRF meta is read first and the
     * result goes to TokenUploadTask. Without one, DeviceRequestTask runs on a new thread with
     * null meta values.
     */
    fun registerFcmToken(webView: WebView?, force: Boolean) {
        val base = settings.prefs
        val fcmToken = base.getString("fcm_token", null)?.takeIf { it.isNotBlank() } ?: run {
            Log2.logger.info("Device register skipped: no FCM token yet")
            return
        }

        val now = System.currentTimeMillis()
        // For example, lastAttemptMillis=1_000_000 and now=1_030_000 are only 30 s apart, so a
        // non-forced call returns without doing anything.
        if (!force && now - lastAttemptMillis.get() < 60_000L) {
            return
        }
        // compareAndSet fails while another attempt holds the flag, so concurrent callers drop out
        // instead of queueing.
        if (!inProgress.compareAndSet(false, true)) {
            return
        }

        if (webView != null) {
            readCsrfFromWebView(webView, TokenUploadTask(this, fcmToken, 0))
        } else {
            Thread(DeviceRequestTask(this, fcmToken, null, null, 0)).start()
        }
    }

    /**
     * Returns silently when no session cookie or CSRF token is found. Otherwise it sends a DELETE
     * and only logs the status code, so non-2xx answers are not reported to the caller.
     */
    @Throws(IOException::class)
    fun unregisterDevice(token: String, csrfToken: String?, csrfHeader: String?) {
        val (sessionCookies, cookieCsrf) = readSessionCookies() ?: return
        val finalCsrfToken = csrfToken?.takeIf { it.isNotBlank() } ?: cookieCsrf ?: return

        // As in registerDevice, a token taken from the cookie is sent as X-XSRF-TOKEN.
        val header = csrfHeader?.takeIf { it.isNotBlank() }
            ?: if (csrfToken.isNullOrBlank()) "X-XSRF-TOKEN" else "X-CSRF-TOKEN"
        val origin = UrlPolicy.origin('/')
        // The token is URL-encoded because it goes into the query string. For example, ':' becomes
        // %3A.
        val encodedToken = URLEncoder.encode(token, StandardCharsets.UTF_8.name())
        val endpoint = "$origin/api/v1/devices?token=$encodedToken"

        val request = Request.Builder()
            .url(endpoint)
            .delete()
            .header("Cookie", sessionCookies)
            .header(header, finalCsrfToken)
            .header("Accept", "application/json")
            .build()

        httpClient.newCall(request).execute().use { response ->
            Log2.logger.info("Device unregister HTTP %s", response.code)
        }
    }

    /**
     * The script returns the _csrf and _csrf_header meta contents as a JSON string, with empty
     * strings when they are absent or on a script error. The callback is wrapped in a
     * CsrfResultListener and reached through CsrfValueCallback, or directly with nulls if
     * evaluateJavascript throws.
     */
    fun readCsrfFromWebView(view: WebView, callback: (String?, String?) -> Unit) {
        val result = CsrfResultListener(callback)
        val run = {
            try {
                val js =
                    "(function(){\n" +
                        "  try {\n" +
                        "    var t = document.querySelector('meta[name=\"_csrf\"]');\n" +
                        "    var h = document.querySelector('meta[name=\"_csrf_header\"]');\n" +
                        "    var token = t && t.getAttribute('content') ? t.getAttribute('content') : '';\n" +
                        "    var header = h && h.getAttribute('content') ? h.getAttribute('content') : '';\n" +
                        "    return JSON.stringify({token: token, header: header});\n" +
                        "  } catch (e) {\n" +
                        "    return JSON.stringify({token: '', header: ''});\n" +
                        "  }\n" +
                        "})();"
                view.evaluateJavascript(
                    js,
                    CsrfValueCallback(this, result)
                )
            } catch (e: Exception) {
                Log2.logger.warnWithThrowable(e, "Failed to read CSRF meta from WebView")
                result.onResult(null, null)
            }
        }
        // WebView calls must happen on the main thread. The script runs inline when already there,
        // and is otherwise posted to the main-looper handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run()
        } else {
            handler.post(run)
        }
    }

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /** Reads session cookies and the decoded XSRF-TOKEN from the apex or www origin. */
        fun readSessionCookies(): Pair<String, String?>? {
            val candidates = listOf(
                UrlPolicy.origin('/'),
                UrlPolicy.origin('/').replace("://sample-app.example", "://www.sample-app.example")
            )
            for (origin in candidates) {
                val c = CookieManager.getInstance().getCookie(origin)
                if (!c.isNullOrBlank() && c.contains("JSESSIONID")) {
                    // For example, "JSESSIONID=x; XSRF-TOKEN=a%2Bb" yields the whole string paired
                    // with "a+b". Parts without '=', or with an empty name, are skipped.
                    val xsrf = c.split(';').map { it.trim() }
                        .firstNotNullOfOrNull { part ->
                            val eq = part.indexOf('=')
                            if (eq > 0 && part.substring(0, eq) == "XSRF-TOKEN") part.substring(eq + 1) else null
                        }
                    val decoded = xsrf?.takeIf { it.isNotBlank() }
                        ?.let { runCatching { URLDecoder.decode(it, StandardCharsets.UTF_8.name()) }.getOrNull() ?: it }
                    return Pair(c, decoded)
                }
            }
            return null
        }
    }
}
