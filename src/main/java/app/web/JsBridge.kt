package app.web

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.biometric.BiometricManager
import app.logging.Log2
import app.ui.main.ConnectivityObserver
import app.webview.TaskRunnable
import com.peltanor.pro.ui.main.MainActivity
import main.handlers.ActivityCallback
import org.json.JSONObject
import tasks.UiTask

/**
 * JavaScript bridge exposed to the app's WebView. Each method checks the URL of the calling
 * page before it does anything and posts its work to the UI thread.
 */
class JsBridge(
    val activity: MainActivity,
    val webView: WebView,
    val holder: ConnectivityObserver,
) {
    /** Holder of the activity whose page receives the soft-navigation notifications. */
    @Volatile
    var currentHolder: ConnectivityObserver? = null

    @Volatile
    var pendingHolder: ConnectivityObserver? = null

    /** URL of the page currently loaded; the bridge methods are gated on it. */
    @Volatile
    var pageUrl: String? = null

    /**
     * Allows the call only when [UrlPolicy.isApp] accepts the current [pageUrl]. Rejected calls
     * are logged with the method name.
     */
    fun isMethodAllowed(method: String): Boolean {
        // The URL is read once, so the logged URL is the one that was checked.
        val url = pageUrl
        val allowed = UrlPolicy.isApp(url)
        if (!allowed) {
            Log2.w("JS bridge blocked method=%s url=%s", method, url)
        } else {
            Log2.d("JS bridge method=%s", method)
        }
        return allowed
    }

    /**
     * Allows the call when the current [pageUrl] passes [UrlPolicy.isApp]; the target [navUrl]
     * is logged alongside it.
     */
    fun isNavAllowed(method: String, navUrl: String?): Boolean {
        val allowed = UrlPolicy.isApp(pageUrl)
        if (!allowed) {
            Log2.w("JS bridge blocked method=%s navUrl=%s pageUrl=%s", method, navUrl, pageUrl)
        } else {
            Log2.d("JS bridge method=%s", method)
        }
        return allowed
    }

    /** Sends a success/error result as a JSON object to the JS function named [callbackName]. */
    fun sendCallback(callbackName: String, message: String, success: Boolean) {
        // Only plain dotted identifiers are accepted, so the name cannot inject script.
        val safeName = callbackName.filter { it.isLetterOrDigit() || it == '_' || it == '.' }
        // A disallowed character rejects the name rather than being stripped. "app.onAuth" passes,
        // "app.onAuth();x" is rejected, and then no callback is sent at all.
        if (safeName.isBlank() || safeName != callbackName) {
            Log2.w("Rejected unsafe JS callback name: %s", callbackName)
            return
        }
        // JSONObject quotes and escapes message, so it enters the script as a string literal, e.g.
        // {"success":false,"message":"forbidden"}.
        val json = JSONObject().put("success", success).put("message", message).toString()
        // The window.$safeName guard turns the call into a no-op when the page defines no such
        // function.
        val js = "javascript:window.$safeName && window.$safeName($json);"
        // KIND_EVAL_JS strips the "javascript:" prefix before evaluating.
        activity.runOnUiThread(BridgeTask(this, js, BridgeTask.KIND_EVAL_JS))
    }

    @JavascriptInterface
    fun canUseBiometrics(): Boolean {
        // A blocked caller gets false, the same answer as a device without biometrics.
        if (!isMethodAllowed("canUseBiometrics")) return false
        val authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
        return BiometricManager.from(holder.activity).canAuthenticate(authenticators) ==
            BiometricManager.BIOMETRIC_SUCCESS
    }

    @JavascriptInterface
    fun getAppInfo(): String {
        // Only pages allowed by isMethodAllowed get the app info.
        if (!isMethodAllowed("getAppInfo")) {
            // Blocked callers still get valid JSON, with an error key in place of the fields.
            return JSONObject().put("error", "forbidden").toString()
        }
        return JSONObject()
            .put("platform", "android")
            .put("packageName", activity.packageName)
            .put("versionName", "1.0.19")
            .put("versionCode", 10019)
            .toString()
    }

    /**
     * Short vibration: `"heavy"` and `"medium"` give longer pulses, anything else a light one.
     */
    @JavascriptInterface
    fun haptic(intensity: String?) {
        if (!isMethodAllowed("haptic")) return
        activity.runOnUiThread(BridgeTask(this, intensity, BridgeTask.KIND_HAPTIC))
    }

    @JavascriptInterface
    fun authenticateBiometric(callbackName: String) {
        if (!isMethodAllowed("authenticateBiometric")) {
            // Blocked callers still receive a "forbidden" error callback, subject to the same name
            // check.
            sendCallback(callbackName, "forbidden", false); return
        }
        activity.runOnUiThread(BridgeTask(this, callbackName, BridgeTask.KIND_BIOMETRIC))
    }

    /**
     * Starts a QR scan for the JS callback [callbackName]: through [qrResultHandler] when one is
     * set, otherwise by launching the scanner activity.
     */
    @JavascriptInterface
    fun scanQr(callbackName: String) {
        if (!isMethodAllowed("scanQr")) {
            sendCallback(callbackName, "forbidden", false); return
        }
        // No kind is passed, so the default KIND_SCAN_QR applies.
        activity.runOnUiThread(BridgeTask(this, callbackName))
    }

    /** Copies [text] to the clipboard under [label]; blank text is ignored. */
    @JavascriptInterface
    fun copyToClipboard(label: String?, text: String?) {
        if (!isMethodAllowed("copyToClipboard")) return
        if (text.isNullOrBlank()) return
        activity.runOnUiThread(TaskRunnable(this, label, text, 1))
    }

    /** Opens the app's settings screen. */
    @JavascriptInterface
    fun openSettings() {
        if (!isMethodAllowed("openSettings")) return
        activity.runOnUiThread(UiTask(4, this))
    }

    /**
     * Shares [text] and [origin] (one per line) via the system ACTION_SEND chooser, with
     * [title] as the subject.
     */
    @JavascriptInterface
    fun share(title: String?, text: String?, origin: String?) {
        if (!isMethodAllowed("share")) {
            return
        }
        activity.runOnUiThread(ActionTask(this, text, origin, title, ActionTask.KIND_SHARE))
    }

    /** Locks or releases the overlay's scrolling. */
    @JavascriptInterface
    fun setOverlayScrollLocked(locked: Boolean) {
        if (!isMethodAllowed("setOverlayScrollLocked")) return
        activity.runOnUiThread(ScrollLockTask(this, locked, 0))
    }

    /** Called by the page when a client-side navigation to [navUrl] starts. */
    @JavascriptInterface
    fun notifySoftNavStart(navUrl: String?) {
        // The current page must pass the URL policy.
        if (!isNavAllowed("notifySoftNavStart", navUrl)) return
        activity.runOnUiThread(BridgeTask(this, navUrl, BridgeTask.KIND_SOFT_NAV_START))
    }

    /** Called by the page when a client-side navigation to [navUrl] has finished. */
    @JavascriptInterface
    fun notifySoftNavEnd(navUrl: String?) {
        // The current page must pass the URL policy.
        if (!isNavAllowed("notifySoftNavEnd", navUrl)) return
        activity.runOnUiThread(BridgeTask(this, navUrl, BridgeTask.KIND_SOFT_NAV_END))
    }

    /**
     * This handler is shared by every JsBridge instance and is read on the UI thread when the scan
     * task runs.
     */
    companion object {
        /** Receives QR scan requests; when unset, [scanQr] launches the scanner itself. */
        @Volatile
        @JvmField
        var qrResultHandler: ActivityCallback? = null
    }
}
