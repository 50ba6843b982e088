/*
 * A Runnable posted for MainActivity with two jobs chosen by kind. Kind 0 is the page-load
 * timeout: if the WebView has not reached 100 percent, it stops loading and shows a timeout error.
 * Any other kind parses a JSON string of header, footer and reference-width values in dp, then
 * stores header and footer as pixel margins on the activity.
 */
package main.handlers

import app.logging.Log2
import com.peltanor.pro.ui.main.MainActivity
import errors.LoadError
import org.json.JSONObject
import kotlin.math.roundToInt

class DelayedTask(
    private val activity: MainActivity,
    private val data: String?,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when(kind) {
            0 -> {
                // Clears the activity's reference first, because this runnable has now run.
                activity.timeoutRunnable = null
                val progress = activity.binding.webView.progress
                if (progress < 100) {
                    Log2.w("Page load timeout after %sms url=%s", MainActivity.LOAD_TIMEOUT_MS, data)
                    activity.binding.webView.stopLoading()
                    activity.showError(LoadError.TIMEOUT)
                }
            }
            else -> {
                val insets = data?.takeUnless { it.isBlank() || "null" == it }?.let {
                    try {
                        // Surrounding quotes are stripped and inner escaped quotes unescaped
                        // before parsing; any parse failure logs and leaves the margins unchanged.
                        it.trim().removeSurrounding("\"").replace("\\\"", "\"").let(::JSONObject).let { o ->
                            Triple(
                                o.optInt("h", 0).coerceAtLeast(0),
                                o.optInt("f", 0).coerceAtLeast(0),
                                o.optInt("w", 0).coerceAtLeast(0),
                            )
                        }
                    } catch (e: Exception) {
                        Log2.wt(e, "Failed to parse chrome insets: %s", data)
                        null
                    }
                }
                if (null != insets) {
                    val (headerDp, footerDp, referenceWidthDp) = insets
                    val webViewWidthPx = activity.binding.webView.width
                    // With w=360 and a WebView 1080 px wide the scale is 3.0, so h=56 becomes a
                    // 168 px top margin; without both widths the display density is used.
                    val dpToPx = when {
                        referenceWidthDp > 0 && webViewWidthPx > 0 -> webViewWidthPx / referenceWidthDp.toFloat()
                        else -> activity.resources.displayMetrics.density
                    }
                    // Negative values were clamped to 0, and a zero keeps the previous margin
                    // rather than overwriting it.
                    if (headerDp > 0) activity.customTopMargin = (headerDp * dpToPx).roundToInt()
                    if (footerDp > 0) activity.customBottomMargin = (footerDp * dpToPx).roundToInt()
                    Log2.d("Cached skeleton insets top=%s bottom=%s scale=%s", activity.customTopMargin, activity.customBottomMargin, dpToPx)
                }
            }
        }
    }
}
