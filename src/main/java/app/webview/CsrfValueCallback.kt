/*
 * Parses the string that WebView.evaluateJavascript returns for the CSRF meta script. It hands the
 * token and the header name to a CsrfResultListener, with each one null when it is missing or
 * blank.
 */
package app.webview

import android.webkit.ValueCallback
import app.logging.Log2
import org.json.JSONObject

/** Report CSRF meta values via [onResult]. */
class CsrfValueCallback(
    private val owner: DeviceRegistrar,
    private val callback: CsrfResultListener
) : ValueCallback<String?> {
    override fun onReceiveValue(value: String?) {
        val (token, header) = owner.run {
            // A JavaScript null result arrives as the literal string "null".
            if (value.isNullOrBlank() || value == "null") return@run Pair(null, null)
            // The script's result arrives JSON-encoded, for example
            // "{\"token\":\"abc\",\"header\":\"\"}" with outer quotes. Stripping the outer quotes
            // and unescaping gives {"token":"abc","header":""}.
            val jsonStr = value.trim().removeSurrounding("\"").replace("\\\"", "\"")
            try {
                val obj = JSONObject(jsonStr)
                val t = obj.optString("token").takeIf { it.isNotBlank() }
                val h = obj.optString("header").takeIf { it.isNotBlank() }
                Pair(t, h)
            } catch (_: Exception) {
                // Malformed JSON yields two nulls instead of throwing out of the callback.
                Pair(null, null)
            }
        }
        Log2.logger.debug(
            "CSRF from WebView meta present=%s header=%s",
            !token.isNullOrBlank(),
            header ?: "(default)"
        )
        callback.onResult(token, header)
    }
}
