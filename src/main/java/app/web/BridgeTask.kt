/*
 * Performs the UI-thread side of each JsBridge call, switching on kind and reading the page's
 * string argument from data. The soft-navigation kinds drive the loading indicator through the
 * current holder's activity, measure the page chrome and remember the last page URL. Other kinds
 * start a QR scan, evaluate script built by sendCallback, vibrate, or show a biometric prompt. The
 * biometric prompt reports its result back to JavaScript through AuthSuccessCallback and
 * BridgeCallback.
 */
package app.web

import android.content.Intent
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import app.logging.Log2
import app.network.AuthSuccessCallback
import app.ui.main.BiometricAuthCallback
import com.peltanor.pro.R
import com.peltanor.pro.ui.qr.QrScannerActivity
import main.handlers.ChromeInsetsCallback
import java.util.Locale

/**
 * [Runnable] that [JsBridge] posts to the UI thread. [kind] selects the action and [data] is
 * the string argument the page passed in (a callback name, URL, script or haptic strength).
 */
class BridgeTask(
    private val bridge: JsBridge,
    private val data: String?,
    private val kind: Int = KIND_SCAN_QR,
) : Runnable {

    /**
     * The constructor defaults kind to KIND_SCAN_QR. Any value not matched below, KIND_BIOMETRIC
     * included, runs the biometric branch.
     */
    override fun run() {
        when (kind) {
            // Does nothing when no current holder is set. Otherwise it stops the pull-to-refresh
            // spinner and the loading indicator before it measures the chrome.
            KIND_SOFT_NAV_END -> {
                val currentHolder = bridge.currentHolder
                if (currentHolder != null) {
                    val activity = currentHolder.activity
                    activity.binding.swipeRefresh.isRefreshing = false
                    activity.cancelPendingHide()
                    activity.hideLoadingIndicator()
                    // Measures the page's header and footer heights and the viewport width.
                    val chromeJs =
                        "(function() {\n" +
                            "  var header = document.querySelector('.app-header');\n" +
                            "  var footer = document.querySelector('.bottom-nav')\n" +
                            "    || document.querySelector('.app-footer-copyright');\n" +
                            "  var headerH = header ? Math.ceil(header.getBoundingClientRect().bottom) : 0;\n" +
                            "  var footerH = footer\n" +
                            "    ? Math.ceil(window.innerHeight - footer.getBoundingClientRect().top)\n" +
                            "    : 0;\n" +
                            "  return JSON.stringify({\n" +
                            "    h: headerH,\n" +
                            "    f: footerH,\n" +
                            "    w: window.innerWidth || 0\n" +
                            "  });\n" +
                            "})();"
                    // The script returns a JSON string to ChromeInsetsCallback. For example, a
                    // header bottom at 56.2 gives h 57, and a footer top at 700 in a 760-high
                    // window gives f 60. A missing element counts as 0.
                    activity.binding.webView.evaluateJavascript(
                        chromeJs,
                        ChromeInsetsCallback(activity),
                    )
                    // A blank URL from the page falls back to the WebView's current URL.
                    val openedUrl = data?.takeIf { !it.isBlank() } ?: activity.binding.webView.url
                    // Only URLs accepted by UrlPolicy.isPageRequest are stored, and apply() writes
                    // the preference asynchronously.
                    if (openedUrl != null && UrlPolicy.isPageRequest(openedUrl)) {
                        val editor = activity.settings.prefs.edit()
                        editor.putString("last_visited_url", openedUrl)
                        editor.apply()
                    }
                    Log2.d("Soft-nav end: %s", openedUrl)
                }
            }
            // Makes the content visible even while the splash suppresses the loading indicator.
            KIND_SOFT_NAV_START -> {
                val currentHolder = bridge.currentHolder
                if (currentHolder != null) {
                    val activity = currentHolder.activity
                    activity.showContent()
                    // While the splash is shown no loading indicator is started.
                    if (!activity.showSplash) {
                        activity.cancelPendingHide()
                        activity.showLoadingIndicator()
                    }
                    Log2.d("Soft-nav start: %s", data)
                }
            }
            KIND_SCAN_QR -> {
                // The volatile handler is read once into a local, so it cannot change between the
                // null check and the call.
                val handler = JsBridge.qrResultHandler
                if (handler != null) {
                    handler.invoke(data)
                } else {
                    // No handler registered: start the scanner directly, passing the JS callback name.
                    val intent = Intent(bridge.activity, QrScannerActivity::class.java)
                        .putExtra("extra_callback", data)
                    // The scan result returns through the activity's onActivityResult with this
                    // request code, and the callback name travels in "extra_callback".
                    bridge.activity.startActivityForResult(intent, 4401)
                }
            }
            KIND_EVAL_JS -> {
                // data is never null here because sendCallback always supplies the script. The
                // "javascript:" prefix it adds is removed because evaluateJavascript takes raw
                // script, and the result is ignored.
                bridge.webView.evaluateJavascript(data!!.removePrefix("javascript:"), null)
            }
            KIND_HAPTIC -> {
                // On API 31 and above the default vibrator comes from VibratorManager; older
                // versions use the deprecated vibrator service.
                val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    (bridge.activity.getSystemService("vibrator_manager") as VibratorManager).defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    bridge.activity.getSystemService("vibrator") as Vibrator
                }
                // Matching ignores case: "HEAVY" gives 40 ms, while null or any unknown value such
                // as "light" gives 15 ms.
                val duration = when (data?.lowercase(Locale.ROOT)) {
                    "heavy" -> 40L
                    "medium" -> 25L
                    else -> 15L
                }
                // API 26 and above use a one-shot effect at default amplitude; earlier versions
                // use the duration-only call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(duration)
                }
            }
            else -> {
                // data is the JS callback name, and both the success and the error callback report
                // to that same name.
                val holder = bridge.holder
                val onSuccess = AuthSuccessCallback(bridge, data)
                val onError = BridgeCallback(bridge, BridgeCallback.KIND_AUTH_ERROR, data)
                val activity = holder.activity
                // This is the same authenticator set that JsBridge.canUseBiometrics checks.
                val authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL
                // When authentication is unavailable, the error callback sends the localized
                // message to the page as a result with success set to false.
                if (BiometricManager.from(activity).canAuthenticate(authenticators) !=
                    BiometricManager.BIOMETRIC_SUCCESS
                ) {
                    val message = activity.getString(R.string.biometric_unavailable)
                    onError.invoke(message)
                } else {
                    // Using the main executor delivers the prompt's callbacks on the UI thread.
                    val executor = ContextCompat.getMainExecutor(activity)
                    val callback = BiometricAuthCallback(onSuccess, onError, holder)
                    val prompt = BiometricPrompt(activity, executor, callback)
                    val promptInfo = BiometricPrompt.PromptInfo.Builder()
                        .setTitle(activity.getString(R.string.biometric_prompt_title))
                        .setSubtitle(activity.getString(R.string.biometric_prompt_subtitle))
                        .setAllowedAuthenticators(authenticators)
                        .build()
                    // Because DEVICE_CREDENTIAL is allowed, no negative button is set, as
                    // BiometricPrompt requires in that case.
                    prompt.authenticate(promptInfo)
                }
            }
        }
    }

    /**
     * KIND_BIOMETRIC is never matched by name in run and is handled only by its else branch.
     */
    companion object {
        const val KIND_SOFT_NAV_END = 0
        const val KIND_SOFT_NAV_START = 1
        const val KIND_SCAN_QR = 2
        const val KIND_EVAL_JS = 3
        const val KIND_HAPTIC = 4
        const val KIND_BIOMETRIC = 5
    }
}
